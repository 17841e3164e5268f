/*
 * Checks SetOperator's union, intersect and minus on String arrays and through the Object[]
 * overloads, with duplicate elements and with null or empty operands.
 */
package at.iem.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SetOperatorTest {
    private static final String[] A = {"x", "x", "y"};
    private static final String[] B = {"x", "z", "z"};
    private static final String[] EMPTY = {};

    @Test
    public void unionIntersectMinusWithDuplicates() {
        // With A = x,x,y and B = x,z,z, union keeps all of A and adds z once, and minus takes away
        // one x for B's single x.
        assertArrayEquals(new String[] {"x", "x", "y", "z"}, SetOperator.union(A, B));
        assertArrayEquals(new String[] {"x"}, SetOperator.intersect(A, B));
        // Here both copies of x come from the second operand, so its count of x decides the
        // result.
        assertArrayEquals(new String[] {"x", "x"}, SetOperator.intersect(new String[] {"x"}, new String[] {"x", "x"}));
        assertArrayEquals(new String[] {"x", "y"}, SetOperator.minus(A, B));
        assertArrayEquals(new Object[] {"x", "x", "y", "z"}, SetOperator.union((Object[]) A, (Object[]) B));
        assertArrayEquals(new Object[] {"x"}, SetOperator.intersect((Object[]) A, (Object[]) B));
        assertArrayEquals(new Object[] {"x", "y"}, SetOperator.minus((Object[]) A, (Object[]) B));
    }

    @Test
    public void nullAndEmptyRules() {
        // A null or empty operand makes union and minus hand back the other input array itself,
        // while intersect, and minus from nothing, give null.
        assertSame(A, SetOperator.union(A, null));
        assertSame(B, SetOperator.union(EMPTY, B));
        assertNull(SetOperator.intersect(A, EMPTY));
        assertNull(SetOperator.intersect(null, B));
        assertSame(A, SetOperator.minus(A, EMPTY));
        assertNull(SetOperator.minus(EMPTY, B));
        assertSame(A, SetOperator.union((Object[]) A, (Object[]) null));
        assertNull(SetOperator.intersect((Object[]) null, (Object[]) B));
        assertNull(SetOperator.minus((Object[]) null, (Object[]) B));
    }
}
