package app.graphics.svg;

/**
 * Reads an SVG path string: current is the character at position, and each read leaves position
 * on the first character it has not used.
 */
public class PathTokenizer {
    public final String text;
    public int position;
    public char current;

    public PathTokenizer(String text, int position) {
        this.text = text;
        this.position = position;
        this.current = charAt(position);
    }

    private char charAt(int index) {
        return index < text.length() ? text.charAt(index) : '\0';
    }

    /**
     * Moves on by one character and returns the new current one ('\0' at the end).
     */
    public char nextChar() {
        if (position < text.length()) {
            position++;
        }
        current = charAt(position);
        return current;
    }

    public void advance() {
        nextChar();
    }

    public void skipWhitespace() {
        while (position < text.length() && Character.isWhitespace(current)) {
            nextChar();
        }
    }

    /**
     * Skips whitespace and at most one comma with the whitespace after it.
     */
    public void skipSeparator() {
        skipWhitespace();
        if (current == ',') {
            nextChar();
            skipWhitespace();
        }
    }

    /**
     * Reads a number (sign, digits, fraction, exponent), then the separator after it. A number
     * ends where a character can't continue it, so "10-5" and "0.5.5" hold two numbers each.
     */
    public float nextFloat() {
        skipWhitespace();
        int start = position;
        if (current == '+' || current == '-') {
            nextChar();
        }
        boolean dot = false;
        while (Character.isDigit(current) || (current == '.' && !dot)) {
            if (current == '.') {
                dot = true;
            }
            nextChar();
        }
        if (current == 'e' || current == 'E') {
            int mark = position;
            nextChar();
            if (current == '+' || current == '-') {
                nextChar();
            }
            if (Character.isDigit(current)) {
                while (Character.isDigit(current)) {
                    nextChar();
                }
            } else {
                // not an exponent: the letter is left for the next read
                position = mark;
                current = charAt(position);
            }
        }
        float value = Float.parseFloat(text.substring(start, position));
        skipSeparator();
        return value;
    }
}
