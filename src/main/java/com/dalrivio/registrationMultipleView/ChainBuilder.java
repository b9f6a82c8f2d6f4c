/*
 * Grows link chains greedily: each round, parallel ChainCandidateSearch workers scan slices of
 * cell indices for the heaviest edge joining an unchained cell to a chained one, and this worker
 * then extends that cell's chain. The searches write the best-link fields and the changed flag on
 * this object under its lock, and rounds repeat until one finds no positive-weight link.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

public class ChainBuilder extends SwingWorker<int[][],int[][]>{
	/**
	 * Row i describes cell i: a first entry of -1 means unchained, otherwise it names the cell
	 * linked to, followed by that cell's own chain.
	 */
	int [][] chains;
	
	Object[][][][] cells;
	//edges[from][to][2] holds the link weight
	int[][][] edges;
	
	boolean changed=true;
	private int rootIndex;
	/**
	 * Best link of the current round; reset before each round and written by the searches while
	 * holding this object's lock.
	 */
	int bestWeight=0;
	int bestFrom=-1;
	int bestTo=-1;
	
	public ChainBuilder(int[][] chains,Object[][][][] cells,int[][][] edges,int rootIndex){
		this.chains=chains;
		this.cells=cells;
		this.edges=edges;
		this.rootIndex=rootIndex;
	}
	
	protected int[][] computeChains(){	
			
			int count=AstroPixelProcessor.threadCount;
			int total=cells.length;
			// Splits the indices into contiguous slices, the first remainder slices one larger: 10
			// cells over 4 threads gives [0,3), [3,6), [6,8), [8,10).
			int blockSize=total/count;
			int remainder=total%count;
			int [][] splitRanges=new int[count][2];
			int terminator=1;
			for(int c=0;c<count;c++){
				
				if(c==0){
					splitRanges[c][0]=0;
				}
				else{
					splitRanges[c][0]=splitRanges[c-1][1];
				}
				if(remainder>0){
					splitRanges[c][1]=splitRanges[c][0]+blockSize+1;
					remainder--;
				}
				else{
					splitRanges[c][1]=splitRanges[c][0]+blockSize;
				}
				
				// With fewer cells than threads the split stops at the end, so 2 cells over 4
				// threads yield 2 slices, and terminator records how many are used.
				if(splitRanges[c][1]==total){
					terminator=c+1;
					break;
				}
			}
		//keep linking the strongest unchained cell to an existing chain until nothing changes
		while(changed){
			if(isCancelled()){return null;}
			bestWeight=0;
			bestFrom=-1;
			bestTo=-1;
			changed=false;
			ChainCandidateSearch[] candidates=new ChainCandidateSearch[terminator];
			for(int c=0;c<candidates.length;c++){
				candidates[c]=new ChainCandidateSearch(this, splitRanges[c][0], splitRanges[c][1]);
				AstroPixelProcessor.primaryExecutor.execute(candidates[c]);
			}
			for(int c=0;c<candidates.length;c++){
				// Polls every millisecond; on interrupt all unfinished searches are cancelled and
				// this worker cancels itself and returns null.
				while(!candidates[c].isDone()){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						for(int i=0;i<candidates.length;i++){
							if(candidates[i]!=null){
								if(!candidates[i].isDone()){candidates[i].cancel(true);}
								candidates[i]=null;
							}
						}
						candidates=null;
						cancel(true);
						if(isCancelled()){return null;}
					}
				}
				
				candidates[c]=null;
			}
			candidates=null;
			
			if(changed){
				// A root link only overwrites the first entry, so the row keeps its length; any
				// other link builds a new row of bestFrom followed by bestFrom's chain.
				if(bestFrom==rootIndex){
					chains[bestTo][0]=bestFrom;
				}
				else{
					chains[bestTo]=new int[1+chains[bestFrom].length];
					chains[bestTo][0]=bestFrom;
					for(int d=0;d<chains[bestFrom].length;d++){
						chains[bestTo][d+1]=chains[bestFrom][d];
					}
				}
			}
		}
		return chains;
	}
	
	
	@Override
	protected int[][] doInBackground() {
		return computeChains();
	}

}
