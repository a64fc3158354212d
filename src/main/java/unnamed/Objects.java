/*
 * Null-aware equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package unnamed;

public final class Objects {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
