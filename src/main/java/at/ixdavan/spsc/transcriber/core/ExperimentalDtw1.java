package at.ixdavan.spsc.transcriber.core;

/**
 * Subsequence DTW variant. Rows of D and Da index y frames, and columns index x frames.
 */
public class ExperimentalDtw1 extends Dtw {
	
	
	@Override 
	public void execute(Features x_features, Features y_features) {
		
		
		x = x_features.getAsArray();
		y = y_features.getAsArray();
		
		Tx = x[0].length;
		Ty = y[0].length;
		
        D = new double[Ty][Tx];
        Da = new double[Ty][Tx];
        
        // The defaults are written into the fields, so later calls keep them instead of seeing -1
        // again.
        if (start_begin == -1)
        	start_begin = 0;
        
        if (start_end == -1)
        	start_end = x_features.size();
        
        /* initialize first row and column of the distance matrices */
		D[0][0] = dis(x,0,y,0);
		Da[0][0] = D[0][0];
		
		for (int i = 1; i < Ty; i++) {
		    D[i][0]=dis(x,0,y,i);
		    Da[i][0] = Da[i-1][0] + D[i][0];
		}
		
		for (int i = 1; i < Tx; i++) {
		    D[0][i] = dis(x,i,y,0);
		    Da[0][i] = Da[0][i-1] + D[0][i];
		}

		/* fill up matrix */
		for (int i = 1; i < Ty; i++) 
		    for (int j = 1; j < Tx; j++) {
		
		    	D[i][j]=dis(x,j,y,i);
		
			    double tmp1=Da[i-1][j]+w1*D[i][j];
			    double tmp2=Da[i-1][j-1]+w2*D[i][j];
			    double tmp3=Da[i][j-1]+w3*D[i][j];
			    
			    if (tmp2 < tmp1)
			    	tmp1 = tmp2;
			    
			    if (tmp3 < tmp1)
			    	tmp1 = tmp3;
			
			    Da[i][j] = tmp1;
		    }


		/* find path with lowest cost */
		int i = 0;
		double min = Double.MAX_VALUE;
		int min_index = 0;
		

		for (i = 2; i < Tx; i++) {
			
			// Each backtrace call resets weight_count, so it must run right before the division
			// below. The divisor stays 0 unless Ty > 2.
			int begin_index = backtrace(Da, i, Ty-1);
			
			double val1 = (Da[Ty-1][i] - Da[1][begin_index]) / weight_count;

			if (i - begin_index == 0) {
				System.out.println("i - begin_index == 0!!!!");
			}
			
			// Candidates starting outside start_begin..start_end can never win.
			if (begin_index < start_begin || begin_index > start_end)
				val1 = Double.MAX_VALUE;
			
			if (val1 < min) {
				min = val1;
				min_index = i;
			}
		}
		
		match_end = min_index;
		
		// match_end stays 0 when no candidate beats MAX_VALUE; then d stays MAX_VALUE too.
		if (match_end == 0)
			match_end = 1;
		
		match_start = backtrace(Da, match_end, Ty-1);
		
		if (match_start == -1)
			match_start = 0;
		
		d = min;
		
	}
	
	
	/**
	 * Backtracks the path and returns the coordinates of the startpoint.
	 * Also counts the steps of the path in weight_count.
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
		
		weight_count = 0;

		// The walk stops at row 1, matching the Da[1][...] subtraction in execute. Clamping i
		// keeps i-1 in bounds.
		while(j > 1) {
			
			weight_count++;
			
			path[i] = j;
			
			if (Da[j-1][i] < Da[j][i-1]) {
				
				j -= 1;
				
				/* order of comparisons is important here! */
				if (Da[j][i-1] < Da[j][i])
					i -= 1;
			
			} else {
				
				i -= 1;
				
				if (Da[j-1][i] < Da[j][i])
					j -= 1;
			}
			
			
			if (i < 1)
				i = 1;
		}
		
		return i;	
	}
}
