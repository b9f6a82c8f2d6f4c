/*
 * Gathers the weighted edges of a square edge matrix into a flat list, in two parallel passes over
 * row slices. EdgeCounter workers first count edges of weight at least 4 and at least 7; the
 * counts choose between a strong pass and a weak pass and size the output array exactly.
 * StrongEdgeCollector or WeakEdgeCollector workers then fill it, sharing the counters and the
 * collected array through this object. The counting pass must finish before collection starts,
 * because the collectors reuse the counters as write positions.
 */
package com.dalrivio.registrationMultipleView;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

public class EdgeCollector extends SwingWorker<Object[],Object[]>{
	int [][][] edges;
	/**
	 * Requested mode; cleared when the counts show the weak edges must be used, and returned as
	 * the first result element.
	 */
	private boolean strongPass;
	/**
	 * Filled by the counting pass, then reset to zero and reused as the atomic write cursor into
	 * collected.
	 */
	AtomicInteger weakCount;
	AtomicInteger strongCount;
	int [][]collected;
	
	
	
	public EdgeCollector(boolean strongPass,int[][][] edges){
		this.strongPass=strongPass;
		this.edges=edges;
		weakCount=new AtomicInteger(0);
		strongCount=new AtomicInteger(0);
		
	}
	
	protected Object[] collectEdges(){
		
		int count=AstroPixelProcessor.threadCount;
		int total=edges.length;
		int blockSize=total/count;
		int remainder=total%count;
		int [][] splitRanges=new int[count][2];
		int terminator=1;
		// Contiguous row ranges, the first remainder ones a row longer, stopping early when there
		// are fewer rows than threads.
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
			
			if(splitRanges[c][1]==total){
				terminator=c+1;
				break;
			}
		}
				
		if(isCancelled()){
			return null;
		}
		EdgeCounter []edgeCounters=new EdgeCounter[terminator];
		for(int cols=0;cols<edgeCounters.length;cols++){
			edgeCounters[cols]=new EdgeCounter(this, splitRanges[cols][0], splitRanges[cols][1]);
			AstroPixelProcessor.primaryExecutor.execute(edgeCounters[cols]);
		}
			for(int c=0;c<edgeCounters.length;c++){
				// Polls each worker every millisecond; if interrupted, every unfinished worker is
				// cancelled and this worker cancels itself and returns null.
				while(!edgeCounters[c].isDone()){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						for(int i=0;i<edgeCounters.length;i++){
							if(edgeCounters[i]!=null){
								if(!edgeCounters[i].isDone()){edgeCounters[i].cancel(true);}
								edgeCounters[i]=null;
							}
						}
						edgeCounters=null;
						cancel(true);
						if(isCancelled()){return null;}
					}
				}
				edgeCounters[c]=null;
			}
			edgeCounters=null;
		
		//only strong edges are kept when every usable edge is also strong
		if(weakCount.get()==strongCount.get()&strongPass){
			
			// Resetting the counter lets each strong worker claim a distinct row; for example
			// weights 8 and 9 give both counts 2, so two rows are filled.
			collected=new int[strongCount.get()][3];
			strongCount.set(0);
			StrongEdgeCollector []strongCollectors=new StrongEdgeCollector[terminator];
			for(int cols=0;cols<strongCollectors.length;cols++){
				strongCollectors[cols]=new StrongEdgeCollector(this, splitRanges[cols][0], splitRanges[cols][1]);
				AstroPixelProcessor.primaryExecutor.execute(strongCollectors[cols]);
			}
				for(int c=0;c<strongCollectors.length;c++){
					while(!strongCollectors[c].isDone()){
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							for(int i=0;i<strongCollectors.length;i++){
								if(strongCollectors[i]!=null){
									if(!strongCollectors[i].isDone()){strongCollectors[i].cancel(true);}
									strongCollectors[i]=null;
								}
							}
							strongCollectors=null;
							cancel(true);
							if(isCancelled()){return null;}
						}
					}
					strongCollectors[c]=null;
				}
				strongCollectors=null;
			
		}
		else{
			// Example: weights 5, 8 and 9 give weakCount 3 and strongCount 2, so this branch runs
			// and all three edges become rows.
			strongPass=false;
			collected=new int[weakCount.get()][3];
			weakCount.set(0);
			WeakEdgeCollector []weakCollectors=new WeakEdgeCollector[terminator];
			for(int cols=0;cols<weakCollectors.length;cols++){
				weakCollectors[cols]=new WeakEdgeCollector(this, splitRanges[cols][0], splitRanges[cols][1]);
				AstroPixelProcessor.primaryExecutor.execute(weakCollectors[cols]);
			}
				for(int c=0;c<weakCollectors.length;c++){
					while(!weakCollectors[c].isDone()){
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							for(int i=0;i<weakCollectors.length;i++){
								if(weakCollectors[i]!=null){
									if(!weakCollectors[i].isDone()){weakCollectors[i].cancel(true);}
									weakCollectors[i]=null;
								}
							}
							weakCollectors=null;
							cancel(true);
							if(isCancelled()){return null;}
						}
					}
					weakCollectors[c]=null;
				}
				weakCollectors=null;
		}
		// The result is the Boolean strongPass followed by the rows of from, to and weight; row
		// order depends on thread timing.
		Object [] result=new Object[2];
		result[0]=strongPass;
		result[1]=collected;
		return result;
		
	}
	
	
	

	@Override
	protected Object[] doInBackground() {
		return collectEdges();
	}

}
