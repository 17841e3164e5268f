/*
 * Provides union, intersection and difference of two arrays. Each comes in an Object[] form and a
 * String[] form that follow the same steps, and the String forms copy the result list into a
 * String[] by hand. Membership is tested with ArrayList.contains, which goes by equals and lets a
 * null element match a null, and each test scans the list, so the cost grows with the product of
 * the two lengths. A null or empty argument short-circuits: the method returns one of the inputs
 * itself, or null, rather than a new array, so callers must handle null results and must not
 * assume a fresh copy.
 */
package at.iem.tools;

import java.util.ArrayList;

/**
 * Class includes basic set functions for simple arrays
 */
public class SetOperator {

    /**
     * Creates the union of AUBs
     *
     */
    public static Object[] union(Object[] A,Object[] B) {
        // If B is null or empty, A comes back as the same array, or null when A is null too.
        if(B == null || B.length==0){
            return A;
        }
        if(A == null || A.length==0){
            return B;
        }
        // All duplicates already inside A are kept. Only elements of B are checked against what
        // has been collected so far, so a repeat in B is added once: A={x,x}, B={x,y,y} gives
        // {x,x,y}.
        ArrayList<Object> AB = new ArrayList<Object>(A.length+B.length);
        for(int i=0;i<A.length;i++){
            AB.add(A[i]);
        }
        for(int i=0;i<B.length;i++){
            if(!AB.contains(B[i])){
                AB.add(B[i]);
            }
        }
        return AB.toArray();
    }

    /**
     * Creates the union of AUBs
     *
     */
    public static String[] union(String[] A,String[] B) {
        if(B == null || B.length==0){
            return A;
        }
        if(A == null || A.length==0){
            return B;
        }
        ArrayList<String> AB = new ArrayList<String>(A.length+B.length);
        for(int i=0;i<A.length;i++){
            AB.add(A[i]);
        }
        for(int i=0;i<B.length;i++){
            if(!AB.contains(B[i])){
                AB.add(B[i]);
            }
        }
        // toArray() on the list would give an Object[], so the elements are copied into a String[]
        // one by one.
        String[] result = new String[AB.size()];
        for(int i=0;i<result.length;i++){
            result[i] = AB.get(i);
        }
        return result;
    }

    /**
     * Creates the intersection of AnBs
     *
     */
    public static Object[] intersect(Object[] A,Object[] B) {
        // A null or empty input on either side gives null, not an empty array.
        if(B == null || B.length==0){
            return null;
        }
        if(A == null || A.length==0){
            return null;
        }
        ArrayList<Object> Al = new ArrayList<Object>(A.length);
        for(int i=0;i<A.length;i++){
            Al.add(A[i]);
        }
        // The result keeps B's order and B's repeats, because each element of B found anywhere in
        // A is added: A={x}, B={x,x} gives {x,x}.
        ArrayList<Object> AB = new ArrayList<Object>((A.length<B.length)?A.length:B.length);
        for(int i=0;i<B.length;i++){
            if(Al.contains(B[i])){
                AB.add(B[i]);
            }
        }
        return AB.toArray();
    }

    /**
     * Creates the intersection of AnBs
     *
     */
    public static String[] intersect(String[] A,String[] B) {
        if(B == null || B.length==0){
            return null;
        }
        if(A == null || A.length==0){
            return null;
        }
        ArrayList<String> Al = new ArrayList<String>(A.length);
        for(int i=0;i<A.length;i++){
            Al.add(A[i]);
        }
        ArrayList<String> AB = new ArrayList<String>((A.length<B.length)?A.length:B.length);
        for(int i=0;i<B.length;i++){
            if(Al.contains(B[i])){
                AB.add(B[i]);
            }
        }
        String[] result = new String[AB.size()];
        for(int i=0;i<result.length;i++){
            result[i] = AB.get(i);
        }
        return result;
    }

    /**
     * Creates A\B (one occurrence in A is removed per element of B)
     *
     */
    public static Object[] minus(Object[] A,Object[] B) {
        // An empty B returns A itself, while an empty A returns null even when B has elements.
        if(B==null || B.length==0){
            return A;
        }
        if(A==null || A.length==0){
            return null;
        }
        ArrayList<Object> AB = new ArrayList<Object>(A.length);
        for(int i=0;i<A.length;i++){
            AB.add(A[i]);
        }
        // Each element of B removes at most the first equal element still in the list: A={x,x,y}
        // with B={x} gives {x,y}, and with B={x,x,x} it gives {y}.
        for(int i=0;i<B.length;i++){
            if(AB.contains(B[i])){
                AB.remove(AB.indexOf(B[i]));
            }
        }
        return AB.toArray();
    }

    /**
     * Creates A\B (one occurrence in A is removed per element of B)
     *
     */
    public static String[] minus(String[] A,String[] B) {
        if(B==null || B.length==0){
            return A;
        }
        if(A==null || A.length==0){
            return null;
        }
        ArrayList<String> AB = new ArrayList<String>(A.length);
        for(int i=0;i<A.length;i++){
            AB.add(A[i]);
        }
        for(int i=0;i<B.length;i++){
            if(AB.contains(B[i])){
                AB.remove(AB.indexOf(B[i]));
            }
        }
        String[] result = new String[AB.size()];
        for(int i=0;i<result.length;i++){
            result[i] = AB.get(i);
        }
        return result;
    }
}
