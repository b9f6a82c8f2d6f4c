/*
 * Counts, over rows [start, end) of the owner's edge matrix, the edges above the diagonal whose
 * weight reaches 4 and those reaching 7, adding to the owner's atomic counters.
 */
package com.dalrivio.registrationMultipleView;

import java.util.Objects;

import javax.swing.SwingWorker;

class EdgeCounter extends SwingWorker<Void,Object[]>{
	final EdgeCollector owner;
	int start;
	int end;
	
	public EdgeCounter(EdgeCollector owner,int start,int end){
		super();
		this.owner=Objects.requireNonNull(owner);
		this.start=start;
		this.end=end;
		
	}
	
	protected Void countEdges(){
		for(int up=start;up<end;up++){
			if(isCancelled()){return null;}
			// Only c greater than up is visited, so each unordered pair is counted once.
			for(int c=up+1;c<owner.edges[up].length;c++){
				if(owner.edges[up][c][2]>=4){
					owner.weakCount.incrementAndGet();
				}
				if(owner.edges[up][c][2]>=7){
					owner.strongCount.incrementAndGet();
				}
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground() {
		return countEdges();
	}

}
