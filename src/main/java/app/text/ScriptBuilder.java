package app.text;

/**
 * Shared helpers for building script statements and other strings piece by piece, and one for
 * interpolating floats.
 */
public class ScriptBuilder {

    /**
     * Starts a builder with the given text.
     */
    public static StringBuilder start(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Starts a builder with the given parts in order.
     */
    public static StringBuilder startJoined(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /**
     * Appends the parts in order and returns the finished text. For example, finish(start("a("),
     * 1, ")") gives "a(1)".
     */
    public static String finish(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Joins the parts in order, with no separator.
     */
    public static String join(Object... parts) {
        return startJoined(parts).toString();
    }

    /**
     * Returns (to - from) * fraction + offset: with offset equal to from, the value at fraction
     * between from and to.
     */
    public static float lerp(float to, float from, float fraction, float offset) {
        return (to - from) * fraction + offset;
    }
}
