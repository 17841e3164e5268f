package at.ixdavan.spsc.transcriber.core;

/**
 * Every step moves one x column forward and 0, 1 or 2 y rows, so a path spans exactly the columns
 * between its ends.
 */
public class ExperimentalDtw2 extends Dtw {

	
	@Override 
	public void execute(Features x_features, Features y_features) {
		
		
		x = x_features.getAsArray();
		y = y_features.getAsArray();
		
		Tx = x[0].length;
		Ty = y[0].length;
		
        D = new double[Ty][Tx];
        Da = new double[Ty][Tx];
        
        if (start_begin == -1)
        	start_begin = 0;
        
        if (start_end == -1)
        	start_end = x_features.size();
			
		D[0][0] = dis(x,0,y,0);
		Da[0][0] = D[0][0];
		
		// Rows 0 and 1 and column 0 are not accumulated, so a path may start at any column. Row 1
		// is needed because the recurrence reads row i-2 from row 2 on.
		for (int i = 1; i < Ty; i++) {
		    D[i][0]=dis(x,0,y,i);
		    Da[i][0] = D[i][0];
		}
		
		for (int i = 1; i < Tx; i++) {
		    D[0][i] = dis(x,i,y,0);
		    Da[0][i] = D[0][i];
		    
		    D[1][i] = dis(x,i,y,1);
		    Da[1][i] = D[1][i];
		}

		/* fill up matrix */
		for (int i = 2; i < Ty; i++)  {
		    for (int j = 1; j < Tx; j++) {
		
		    	D[i][j]=dis(x,j,y,i);
		
			    // Here w1 weights the same-row step, not the step from the row above.
			    double tmp1=Da[i][j-1]+w1*D[i][j];
			    double tmp2=Da[i-1][j-1]+w2*D[i][j];
			    double tmp3=Da[i-2][j-1]+w3*D[i][j];
			    
			    if (tmp2 < tmp1)
			    	tmp1 = tmp2;
			    
			    if (tmp3 < tmp1)
			    	tmp1 = tmp3;
			
			    Da[i][j] = tmp1;
			    
			    
			    // Reports negative accumulated costs on stderr, and the computation carries on.
			    if (Da[i][j] < 0) {
			    	System.err.println("i=" + i);
			    	System.err.println("j=" + j);
			    	
			    	System.err.println("D[i][j]" + D[i][j]);
			    	System.err.println("Da[i][j]" + Da[i][j]);
			    }
		    }
		}


		/* find path with lowest cost */
		int i = 0;
		double min = Double.MAX_VALUE;
		int min_index = 0;
		
		for (i = 2; i < Tx; i++) {
			
			int begin_index = backtrace(Da, i, Ty-1);
			
			double val1;
			
			// Skipping -1 avoids reading Da[path[-1]][-1]. The start cost is that of the path's
			// first cell, in row 0 or 1. Example: end cost 12.0, start cost 2.0 and 5 columns
			// spanned give 2.0.
			if (begin_index == -1)
				val1 = Double.MAX_VALUE;
			else 
				val1 = (Da[Ty-1][i] - Da[path[begin_index]][begin_index]) / (i - begin_index);
			
			if (begin_index < start_begin || begin_index > start_end)
				val1 = Double.MAX_VALUE;
			
			if (val1 < min) {
				min = val1;
				min_index = i;
			}
			
		}
		
		
		match_end = min_index;
		
		if (match_end == 0)
			match_end = 1;
		
		match_start = backtrace(Da, match_end, Ty-1);
		
		if (match_start == -1)
			match_start = 0;
		
		d = min;
		
	}
	
	
	/**
	 * Backtracks the path and returns the coordinates of the startpoint.
	 * 
	 * Check if the path goes all the way down to the starting point,
	 * if it doesn't, return -1.
	 * 
	 * @param Da
	 * @param i
	 * @param j
	 * @return
	 */
	@Override
	protected int backtrace(double[][] Da, int i, int j) {
		
		path = new int[Tx];
		
		for (int k = 0; k < i; k++)
			path[k] = 0;
		
		
		for (int k = i; k < Tx; k++)
			path[k] = Ty-1;
		
				
		// Greedy walk over column i-1, down to row 0 or 1. On equal costs the larger row drop
		// wins. It returns -1 if the column reaches 1 while the row is still above 1.
		while(j > 1) {
			
			path[i] = j;
			
			if (Da[j][i-1] < Da[j-1][i-1]) {
				if (Da[j][i-1] < Da[j-2][i-1]) {
					/* stay on the same row */
				} else {
					j -= 2;
				}				
			} else {
				if (Da[j-1][i-1] < Da[j-2][i-1]) {
					j -= 1;					
				} else {
					j -= 2;	
				}				
			}
			
			i -= 1;
				
			if (i <= 1 && j > 1) {
				return -1;
			}
		}
		
		path[i] = j;
		return i;
	}
}
