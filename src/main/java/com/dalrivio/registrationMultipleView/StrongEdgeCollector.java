/*
 * Copies every upper-triangle edge of weight at least 7 in rows [start, end) into the owner's
 * collected array as from, to and weight.
 */
package com.dalrivio.registrationMultipleView;

import java.util.Objects;

import javax.swing.SwingWorker;

class StrongEdgeCollector extends SwingWorker<Void,Object[]>{
	final EdgeCollector owner;
	int start;
	int end;
	
	public StrongEdgeCollector(EdgeCollector owner,int start,int end){
		super();
		this.owner=Objects.requireNonNull(owner);
		this.start=start;
		this.end=end;
		
	}
	
	protected Void collectStrongEdges(){
		for(int up=start;up<end;up++){
			if(isCancelled()){return null;}
			for(int c=up+1;c<owner.edges[up].length;c++){
				if(owner.edges[up][c][2]>=7){
					// getAndIncrement gives each worker a distinct row; the array was sized by the
					// earlier count of the same condition, so the index stays in range.
					int count=owner.strongCount.getAndIncrement();
					owner.collected[count][0]=owner.edges[up][c][0];
					owner.collected[count][1]=owner.edges[up][c][1];
					//weight
					owner.collected[count][2]=owner.edges[up][c][2];
				}
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground() {
		return collectStrongEdges();
	}

}
