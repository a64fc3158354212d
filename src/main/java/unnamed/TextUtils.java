/*
 * True for an empty or all-whitespace string; text must not be null.
 */
package unnamed;

public final class TextUtils {
    public static boolean isBlank(String text) {
        return text.chars().allMatch(Character::isWhitespace);
    }
}
