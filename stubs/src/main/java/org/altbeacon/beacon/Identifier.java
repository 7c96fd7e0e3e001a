// Stand-in for AltBeacon's Identifier (AltBeacon is not served by the registry), written from the
// app's calls: one beacon identifier, as bytes. Text forms: "0x" and hex digits, or a decimal number
// (two bytes).
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier implements Comparable<Identifier> {
    private final byte[] value;

    Identifier(byte[] value) {
        this.value = value;
    }

    static Identifier fromBytes(byte[] bytes, int start, int end) {
        return new Identifier(Arrays.copyOfRange(bytes, start, end));
    }

    /**
     * @throws IllegalArgumentException for text that is neither form
     */
    public static Identifier parse(String text) {
        if (text.startsWith("0x")) {
            String hex = text.substring(2);
            if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
                throw new IllegalArgumentException("Not a hex identifier: " + text);
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new Identifier(bytes);
        }
        try {
            int number = Integer.parseInt(text);
            if (number < 0 || number > 0xffff) {
                throw new IllegalArgumentException("Out of range: " + text);
            }
            return new Identifier(new byte[] {(byte) (number >> 8), (byte) number});
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an identifier: " + text, e);
        }
    }

    /**
     * Shorter identifiers sort first, then byte by byte (unsigned).
     */
    @Override
    public int compareTo(Identifier other) {
        if (value.length != other.value.length) {
            return value.length < other.value.length ? -1 : 1;
        }
        for (int i = 0; i < value.length; i++) {
            int a = value[i] & 0xff;
            int b = other.value[i] & 0xff;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * Two bytes as a decimal number, anything else as "0x" and lower-case hex.
     */
    @Override
    public String toString() {
        if (value.length == 2) {
            return String.valueOf(((value[0] & 0xff) << 8) | (value[1] & 0xff));
        }
        StringBuilder text = new StringBuilder("0x");
        for (byte b : value) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
