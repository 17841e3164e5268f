package at.ixdavan.spsc.transcriber.core;

/**
 * DTW over query y (rows) and sequence x (columns) where a match may both begin and end at any
 * column of x.
 */
public class OpenBeginEndDtw extends Dtw {

	public OpenBeginEndDtw() {
		super();
	}

	int[][] directions;

	@Override
	public void execute(Features x_features, Features y_features) {
		x = x_features.getAsArray(); // column = time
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

		// calculate step size
		D[0][0] = dis(x, 0, y, 0);
		Da[0][0] = D[0][0];
		for (int i = 1; i < Ty; i++) {
			D[i][0] = dis(x, 0, y, i); // insert distance => horizontal
			Da[i][0] = D[i][0];
		}

		for (int i = 1; i < Tx; i++) {
			D[0][i] = dis(x, i, y, 0); // delete distance => vertical
			Da[0][i] = D[0][i];

			// Row 1 holds only the local distance in every column, so a path may begin at any
			// frame of x; this makes the begin open.
			D[1][i] = dis(x, i, y, 1);
			Da[1][i] = D[1][i];
		}

		for (int i = 2; i < Ty; i++) {
			for (int j = 1; j < Tx; j++) {

				D[i][j] = dis(x, j, y, i);

				double tmp1 = Da[i][j - 1] + w1 * D[i][j]; // vertical
				double tmp2 = Da[i - 1][j - 1] + w2 * D[i][j]; // horizontal
				double tmp3 = Da[i - 2][j - 1] + w3 * D[i][j]; // diagonal
				
				// find minimum
				int direction = 0;
				// Direction 0 means staying on the same row of y. It is refused when the left cell
				// also took it, so a row never repeats twice in a row. For j = 1 the left cell's
				// direction is never set and reads 0, so direction 0 is never chosen there.
				if ( tmp2 < tmp1 || directions[i][j-1] == 0) {
					tmp1 = tmp2;
					direction = 1;
				}
				if (tmp3 < tmp1 ) {
					tmp1 = tmp3;
					direction = 2;
				}

				Da[i][j] = tmp1;
				directions[i][j] = direction;
			} 
		} 
		// end loop calculate step size

		// search minimum on last row
		int i = 0;
		double min = Double.MAX_VALUE;
		int min_index = 0;
		for (i = 2; i < Tx; i++) {
			int begin_index = backtrace(Da, i, Ty-1);			
			double val1;
			if (begin_index == -1) {
				val1 = Double.MAX_VALUE;
			} else {
				// The cost gathered since the begin cell, in row path[begin_index] (0 or 1), is
				// divided by the span's length.
				// Example: Da 12 at i = 9 minus Da 2 at begin 5 gives 10 / 5 = 2.
				val1 = (Da[Ty-1][i] - Da[path[begin_index]][begin_index]) / (1+i-begin_index);
				if( Da[Ty-1][i] - Da[path[begin_index]][begin_index] < 0 ) {
					System.err.println("DIFFERENCE < 0!!!!");
					System.err.println("i=" + i);
					System.err.println("Ty=" + Ty);
					System.err.println("begin_index=" + begin_index);
					System.err.println("Da[Ty-1][i]=" + Da[Ty-1][i]);
					System.err.println("Da[path[begin_index]][begin_index]=" + Da[path[begin_index]][begin_index]);
				}			
				if(1+i-begin_index < 0) {
					System.err.println("1+i-begin_index < 0!!!!!");
				}
			}
			
			// let matches have a min. duration
			if(1+i-begin_index < Ty/2) {
					val1 = Double.MAX_VALUE;
			}
			
			// A begin outside [start_begin, start_end] is rejected.
			if (begin_index < start_begin || begin_index > start_end)
				val1 = Double.MAX_VALUE;

			if (val1 < min) {
				min = val1;
				min_index = i;
			}
		}
		match_end = min_index;
		// With no acceptable column, min_index stays 0 and match_end becomes 1.
		if (match_end == 0)
			match_end = 1;
		match_start = backtrace(Da, match_end, Ty-1);
		if(match_start == -1)
			match_start = 0;
		d = min;

	}

	@Override
	protected int backtrace(double[][] Da, int i, int j) {
		path = new int[Tx];

		local_distances = new double[Tx];

		for(int k=0; k<i; k++) {
			path[k] = 0;
		}
		for(int k=i; k<Tx; k++) {
			path[k] = Ty-1;
		}
		
		// The path is followed back to row 0 or 1, where every column holds only its local
		// distance.
		while (j > 1) {
			path[i] = j;
			local_distances[i] = D[j][i];
			switch (directions[j][i]) {
			case 0:
				break;
			case 1:
				j -= 1;
				break;
			case 2:
				j -= 2;
				break;
			default:
				break;
			}

			i -= 1;
			
			// breaking condition needed for backward trace!!!
			if(i <= 1 && j > 1) {
				return -1;
			}
		}
		
		
		// add first element to path
		path[i] = j;
		local_distances[i] = D[j][i];


		return i;
	}

	public double[] getLocalDistances() {
		return local_distances;
	}

}
