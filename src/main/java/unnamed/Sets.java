/*
 * Copies an array into a set that drops duplicates and keeps first-seen order.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {
    public static <T> Set<T> of(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
