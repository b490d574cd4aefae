/*
 * Exposes static methods that pass their arguments unchanged to the same-named static methods of
 * Strings and return those results. The class is final and adds no state of its own.
 */
package delegates;

public final class Facade extends Strings {
    public static int min(int a, int b) {
        return Strings.min(a, b);
    }

    public static int max(int a, int b) {
        return Strings.max(a, b);
    }

    public static int clamp(int value, int min, int max) {
        return Strings.clamp(value, min, max);
    }

    public static ForwardFactory forwardFactory(int a, int b) {
        return Strings.forwardFactory(a, b);
    }

    public static BackwardFactory backwardFactory(int a, int b) {
        return Strings.backwardFactory(a, b);
    }
}
