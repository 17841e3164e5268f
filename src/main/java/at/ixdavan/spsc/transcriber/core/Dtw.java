/*
 * Base for dynamic time warping comparisons. It holds the weights, the distance and
 * accumulated-distance matrices, the matched frame range, the path and the minimum distance, which
 * subclasses fill in through execute and backtrace, and the getters return these arrays directly.
 * Two frame distances are offered: the Euclidean distance between two vectors, and a squared
 * distance between columns of two coefficient-by-frame matrices.
 */
package at.ixdavan.spsc.transcriber.core;

public abstract class Dtw implements CompareAlgorithm {

    protected double w1=1.0, w2=1.0, w3=1.0;		// distance weights
    protected String normfac;
    protected int Tx, Ty;
    protected int offset;
    protected int match_start, match_end;
    /**
     * Both stay -1 until setStart is called.
     */
    protected int start_begin = -1, start_end = -1;
    protected double norm;
    protected double[][] D, Da, x, y;
    protected double d;
    protected int[] path;
    protected double[] local_distances;
    protected int weight_count;

    public Dtw(){}

    /**
     * weights needs at least three elements, and any beyond the third are ignored.
     */
    public void setWeights(double[] weights){
        w1 = weights[0];
        w2 = weights[1];
        w3 = weights[2];
    }

    public void setStart(int start_begin, int start_end){
        this.start_begin = start_begin;
        this.start_end = start_end;
    }

    public abstract void execute(Features features1, Features features2);

    protected abstract int backtrace(double[][] Da, int tx, int ty);

    public int[] getTrace(){
        return path;
    }

    public double getMinimumDistance(){
        return d;
    }

    public int getMatchStart(){
        return match_start;
    }

    public int getMatchEnd(){
        return match_end;
    }

    public double[][] getAccumulatedDistances(){
        return Da;
    }

    public double[][] getDistanceMatrix(){
        return D;
    }

    public double dis(double[] a, double[] b){
        double d = 0;
        for(int i = 0; i < a.length; i++){
            d += (a[i]-b[i])*(a[i]-b[i]);
        }
        return Math.sqrt(d);
    }

    /**
     * Compares column a_index of a with column b_index of b, where rows are coefficients. It
     * returns the squared sum without the square root that the vector form takes, and b must have
     * at least as many rows as a.
     */
    public double dis(double[][] a, int a_index, double[][] b, int b_index){
        double d = 0;
        int i = 0;
        for(i = 0; i < a.length; i++){
            d += (a[i][a_index]-b[i][b_index]) * (a[i][a_index]-b[i][b_index]);
        }
        if(d < 0)
            System.err.println("DISTANCE < 0!!!!!!!!!!!");
        return d;
    }
}
