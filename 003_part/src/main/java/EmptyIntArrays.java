/**
 * Two shared zero-length int arrays, each a separate instance.
 */
public final class EmptyIntArrays {
    public static final int[] EMPTY_INTS_A = new int[0];
    public static final int[] EMPTY_INTS_B = new int[0];
}
