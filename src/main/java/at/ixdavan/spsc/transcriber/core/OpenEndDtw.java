/*
 * Aligns a template y against the frames of x from a set start frame onward, and lets the match
 * end at whichever frame gives the lowest cost per frame. execute copies the x columns from
 * start_frame on and fills D, Da and directions, then scans the last template row for the end.
 * match_start is always 0, so getMatchEnd adds start_frame back. backtrace reads D and directions
 * as execute left them, so it means something only after execute.
 */
package at.ixdavan.spsc.transcriber.core;

/**
 * DTW that finds a match in x_features starting from the start frame until the
 * best end frame.
 */

public class OpenEndDtw extends Dtw {

	@Override
	public int getMatchEnd() {
		// Example: with start_frame 40 and a best end column of 12, the match ends at frame 52 of
		// the full sequence.
		return match_end + start_frame;
	}
	
	private int start_frame = 0;
	
	public void setStart(int start) {
		start_frame = start;
	}
	
	private double init_costs;
	
	/**
	 * The value is added to Da[i][0] for every row i of 1 or more, and to each cell of rows 0 and
	 * 1 from column 1 on. A larger value therefore makes paths that stay in the template's first
	 * rows cost more.
	 */
	public void setInitCosts(double value) {
		init_costs = value;
	}
	public int getEndPoint(){
		return match_end + start_frame;
		
	}

	public OpenEndDtw() {
		super();
		
	}

	private int[][] directions;

	@Override
	public void execute(Features x_features, Features y_features) {
		y = y_features.getAsArray();
		
		Ty = y[0].length;
		
		double[][] tmp = x_features.getAsArray();
		x = new double[tmp.length][x_features.size()-start_frame];
		for(int i=0; i<tmp.length; i++) {
			for(int j=start_frame; j<x_features.size(); j++) {
				x[i][j-start_frame] = tmp[i][j];
			}
		}
		
		Tx = x[0].length;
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
			Da[i][0] = D[i][0] + init_costs;
		}

		for (int i = 1; i < Tx; i++) {
			D[0][i] = dis(x, i, y, 0); // delete distance => vertical
			Da[0][i] = Da[0][i-1] + w1 * D[0][i] + init_costs;

			D[1][i] = dis(x, i, y, 1);
			double tmp1 = Da[1][i-1] + w1 * D[1][i]; // vertical
			double tmp2 = Da[0][i-1] + w2 * D[1][i]; // horizontal
			Da[1][i] =  tmp1 < tmp2 ? tmp1 : tmp2;	
			Da[1][i] += init_costs;
		}

		for (int i = 2; i < Ty; i++) {
			for (int j = 1; j < Tx; j++) {
				D[i][j] = dis(x, j, y, i);

				double tmp1 = Da[i][j - 1] + w1 * D[i][j]; // vertical								
				double tmp2 = Da[i - 1][j - 1] + w2 * D[i][j]; // horizontal
				double tmp3 = Da[i - 2][j - 1] + w3 * D[i][j]; // diagonal
				
				// find minimum
				int direction = 0;
				// Column 0 keeps direction 0, so at column 1 the first candidate is always
				// replaced. In general, a cell whose left neighbour took step 0 cannot take step 0
				// again.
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
		
		// let matches have a min. duration
		int min_match_length = Math.max(Ty/2, 2);

		// Ties keep the earlier column. If Tx is not above min_match_length, the loop never runs,
		// min stays Double.MAX_VALUE and match_end falls back to 1. Example: Ty 10 gives a minimum
		// of 5, and Da 12 at i = 5 gives 12 / 6 = 2.
		for (i = min_match_length; i < Tx; i++) {
			double val1 = Da[Ty-1][i] / (1+i);

			if (val1 < min) {
				min = val1;
				min_index = i;

			}
		}
		match_end = min_index;
		if (match_end == 0)
			match_end = 1;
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
		
		// Follows the stored steps back from column i, row j until row 2 or below and returns the
		// column reached, or -1 if the columns run out first. Step 0 keeps the row and only moves
		// one column left.
		while (j > 2) {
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
			if(i <= 1 && j > 2) {
				return -1;
			}
		}
		
		// add first element to path
		path[i] = 0;
		local_distances[i] = D[0][i];
		return i;
	}

	public double[] getLocalDistances() {
		return local_distances;
	}

}
