package at.ixdavan.spsc.transcriber.core;

/**
 * Every step moves one y row forward and 0, 1 or 2 x columns. directions stores 0, 1 or 2 for
 * those moves.
 */
public class ExperimentalDtw3 extends Dtw {
	
	int[][] directions;

	
	@Override 
	public void execute(Features x_features, Features y_features) {
		
		
		x = x_features.getAsArray();
		y = y_features.getAsArray();
		
		Tx = x[0].length;
		Ty = y[0].length;
		
        D = new double[Ty][Tx];
        Da = new double[Ty][Tx];
        
        directions = new int[Ty][Tx];
        
        if (start_begin == -1)
        	start_begin = 0;
        
        if (start_end == -1)
        	start_end = x_features.size();
			
		D[0][0] = dis(x,0,y,0);
		Da[0][0] = D[0][0];
		
		// Columns 0 and 1 and row 0 are not accumulated, so a path may start at any row. The
		// recurrence reads column j-2, so filling starts at column 2.
		for (int i = 1; i < Ty; i++) {
		    D[i][0] = dis(x,0,y,i);
		    Da[i][0] = D[i][0];
		    
		    D[i][1] = dis(x,1,y,i);
		    Da[i][1] = D[i][1];
		    
		}
		
		for (int i = 1; i < Tx; i++) {
		    D[0][i] = dis(x,i,y,0);
		    Da[0][i] = D[0][i];
		}

		/* fill up matrix */
		for (int i = 1; i < Ty; i++) 
		    for (int j = 2; j < Tx; j++) {
		
		    	D[i][j]=dis(x,j,y,i);
		
			    double tmp1 = Da[i-1][j] + w1 * D[i][j];
			    double tmp2 = Da[i-1][j-1] + w2 * D[i][j];
			    double tmp3 = Da[i-1][j-2] + w3 * D[i][j];
			    
			    /* save directions for backtracking */
			    int direction = 0;
			    
			    /* no two vertical steps in a row */
			    if (tmp2 < tmp1 || directions[i-1][j] == 0) {
			    	tmp1 = tmp2;
			    	direction = 1;
			    }
			    
			    if (tmp3 < tmp1) {
			    	tmp1 = tmp3;
			    	direction = 2;
			    }
			
			    Da[i][j] = tmp1;
			    
			    directions[i][j] = direction;
			    
			    if (Da[i][j] < 0) {
			    	System.err.println("i=" + i);
			    	System.err.println("j=" + j);
			    	
			    	System.err.println("D[i][j]" + D[i][j]);
			    	System.err.println("Da[i][j]" + Da[i][j]);
			    }
		    }


		/* find path with lowest cost */
		int i = 0;
		double min = Double.MAX_VALUE;
		int min_index = 0;
		
		for (i = 2; i < Tx; i++) {
			
			int begin_index = backtrace(Da, i, Ty-1);
			
			double val1;
			
			if (begin_index == -1)
				val1 = Double.MAX_VALUE;
			else 
				// The backtrace stops in row 2, so the start cost is that cell's.
				val1 = (Da[Ty-1][i] - Da[2][begin_index]) / (i - begin_index);
			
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
	 * Backtracks the path along the saved directions and returns the
	 * coordinates of the startpoint.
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
		
		// Follows the stored moves instead of comparing costs. A two-column move also records the
		// skipped column in path. It returns -1 if the column reaches 1 while the row is still
		// above 2.
		while(j > 2) {
			
			path[i] = j;
			
			switch (directions[j][i]) {
				case 0: break;
				case 1:
					i--;
					break;
				case 2: 
					i-=2;
					path[i+1] = j;
					break;
				default:
			}
			
			j--;

			if (i <= 1 && j > 2) {
				return -1;
			}
		}
		
		return i;	
	}
}
