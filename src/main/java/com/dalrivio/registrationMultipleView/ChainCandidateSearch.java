/*
 * Scans one slice [start, end) of cells for the heaviest edge from a still-unchained cell to any
 * chained cell, recording the best into the owning ChainBuilder under its lock.
 */
package com.dalrivio.registrationMultipleView;

import java.util.Objects;

import javax.swing.SwingWorker;

class ChainCandidateSearch extends SwingWorker <Void,int[][]>{
	final ChainBuilder owner;
	int start;
	int end;
	
	ChainCandidateSearch(ChainBuilder owner,int start, int end){
		super();
		this.owner=Objects.requireNonNull(owner);
		this.start=start;
		this.end=end;
	}
	
	protected Void findBestLinks(){
		for(int up=start;up<end;up++){
			if(isCancelled()){return null;}
			if(owner.chains[up][0]==-1){
				for(int c=0;c<owner.cells.length;c++){
					if(c!=up&owner.chains[c][0]!=-1){
						int weight=-1;
						// Weight comes from edges[up][c] if positive, else from edges[c][up]; if
						// neither is positive it stays -1 and never beats the round's starting
						// best of 0.
						boolean bit1=(owner.edges[up][c][2]>0);
						boolean bit2=(owner.edges[c][up][2]>0);
						if(bit1){
							weight=owner.edges[up][c][2];
						}
						else if(bit2){
							weight=owner.edges[c][up][2];
						}
						synchronized(owner){
							if(weight>owner.bestWeight){
								owner.bestWeight=weight;
								owner.bestFrom=c;
								owner.bestTo=up;
								owner.changed=true;
							}
						}
					}
				}
			}
		}
		return null;
	}


	@Override
	protected Void doInBackground() {
		return findBestLinks();
	}
	
	
}
