/*
 * Helpers that take a one-based selector, rejecting zero with a NullPointerException.
 */
package app.callbacks;

public abstract class SwitchUtil {
    // Zero is never a valid value here.
    public static boolean matchesCase(int target, int value) {
        if (target == 0) {
            throw null;
        }
        return target == value;
    }

    /**
     * Converts to an array index. For example, 2 gives 1.
     */
    public static int zeroBased(int target) {
        if (target == 0) {
            throw null;
        }
        return target - 1;
    }
}
