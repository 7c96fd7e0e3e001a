package app.util;

import com.dratazo.sdk.external.PSCException;

import f.f.a.b.k_2;
import f.f.a.c.j_2;
import f.f.a.c.l_2;
import f.f.a.c.s;
import f.f.a.c.l0.n_2;

import java.io.IOException;

/**
 * JSON helpers sharing one static mapper across all calls.
 */
public class JsonUtils {

    public static s mapper = new s(null, null, null);

    /**
     * Returns null for null input and for any parse or mapping failure, including the rethrown
     * ones below, so a failure looks the same as a missing value. The cast is unchecked.
     */
    public static <T> T fromJson(String response, Class<T> classToReturn) {
        T result = null;
        if (response != null) {
            try {
                s objectMapper = mapper;
                objectMapper.b("content", response);
                j_2 valueType = objectMapper.l.b(null, classToReturn, n_2.q);
                objectMapper.b("content", response);
                try {
                    result = (T) objectMapper.e(objectMapper.k.d(response), valueType);
                } catch (k_2 e) {
                    throw e;
                } catch (IOException e) {
                    throw l_2.e(e);
                }
            } catch (Exception e) {
                // Unparseable content yields null
            }
        }
        return result;
    }

    /**
     * Wraps the serialized object as JSON.parse(decodeURI("...")). Every character outside the
     * escaper's table b is percent-encoded as UTF-8, so the literal holds only table characters
     * and %XX sequences.
     */
    public static String toJsEval(Object object) {
        StringBuilder script = new StringBuilder("JSON.parse(decodeURI(\"");
        f.h.b.c.a_2 escaper = f.h.b.d.b_2.a;
        String json = JsonUtils.toJson(object);
        f.h.b.d.a_2 percentEscaper = (f.h.b.d.a_2) escaper;
        // toJson gives null for a null object or a failed serialization, and that ends here with a
        // NullPointerException.
        if (json == null) {
            throw new NullPointerException();
        }

        // Percent-encode the JSON so it survives inside a JavaScript string literal
        int length = json.length();
        int index = 0;
        // This first scan only looks for a character outside the table. If it finds none, json is
        // used unchanged and nothing is copied.
        while (index < length) {
            char current = json.charAt(index);
            boolean[] safeChars = percentEscaper.b;
            if (current < safeChars.length && safeChars[current]) {
                index++;
                continue;
            }
            int end = json.length();
            char[] dest = f.h.b.c.b_2.a.get();
            int unescapedStart = 0;
            int destIndex = 0;
            while (index < end) {
                if (index >= end) {
                    throw new IndexOutOfBoundsException("Index exceeds specified range");
                }
                int next = index + 1;
                int codePoint = json.charAt(index);
                // 55296..57343 is the surrogate range. A value above 56319 is a low surrogate with
                // no high one before it, and it is rejected.
                if (codePoint >= 55296 && codePoint <= 57343) {
                    if (codePoint > 56319) {
                        throw new IllegalArgumentException("Unexpected low surrogate character '" + (char) codePoint
                                + "' with value " + codePoint + " at index " + --next + " in '" + json + "'");
                    }
                    if (next == end) {
                        // A high surrogate as the last char is marked by negating it and is
                        // rejected just below.
                        codePoint = -codePoint;
                    } else {
                        char low = json.charAt(next);
                        if (!Character.isLowSurrogate(low)) {
                            throw new IllegalArgumentException("Expected low surrogate but got char '" + low
                                    + "' with value " + (int) low + " at index " + next + " in '" + json + "'");
                        }
                        // A valid pair becomes one code point above 65535 and is consumed as two
                        // chars.
                        codePoint = Character.toCodePoint((char) codePoint, low);
                    }
                }
                if (codePoint < 0) {
                    throw new IllegalArgumentException("Trailing high surrogate at end of input");
                }
                boolean[] safe = percentEscaper.b;
                char[] escaped;
                if (codePoint < safe.length && safe[codePoint]) {
                    escaped = null;
                } else if (codePoint == 32 && percentEscaper.a) {
                    escaped = f.h.b.d.a_2.c;
                } else if (codePoint <= 127) {
                    // One byte as %XX, so 34 gives %22.
                    escaped = new char[3];
                    escaped[0] = '%';
                    char[] hexDigits = f.h.b.d.a_2.d;
                    escaped[2] = hexDigits[codePoint & 0xf];
                    escaped[1] = hexDigits[codePoint >>> 4];
                } else if (codePoint <= 2047) {
                    // Two-byte form: 233 gives the bytes C3 A9, so %C3%A9. Each "& 3 | 8" puts the
                    // 10 continuation prefix on a trailing byte.
                    escaped = new char[6];
                    escaped[0] = '%';
                    escaped[3] = '%';
                    char[] hexDigits = f.h.b.d.a_2.d;
                    escaped[5] = hexDigits[codePoint & 0xf];
                    int shifted = codePoint >>> 4;
                    escaped[4] = hexDigits[shifted & 3 | 8];
                    int shifted2 = shifted >>> 2;
                    escaped[2] = hexDigits[shifted2 & 0xf];
                    escaped[1] = hexDigits[shifted2 >>> 4 | 0xc];
                } else if (codePoint <= 65535) {
                    // Three bytes with a fixed E lead nibble, so 8364 gives E2 82 AC.
                    escaped = new char[9];
                    escaped[0] = '%';
                    escaped[1] = 'E';
                    escaped[3] = '%';
                    escaped[6] = '%';
                    char[] hexDigits = f.h.b.d.a_2.d;
                    escaped[8] = hexDigits[codePoint & 0xf];
                    int shifted = codePoint >>> 4;
                    escaped[7] = hexDigits[shifted & 3 | 8];
                    int shifted2 = shifted >>> 2;
                    escaped[5] = hexDigits[shifted2 & 0xf];
                    int shifted3 = shifted2 >>> 4;
                    escaped[4] = hexDigits[shifted3 & 3 | 8];
                    escaped[2] = hexDigits[shifted3 >>> 2];
                } else {
                    // Four bytes with an F lead nibble. Values above 1114111, the largest code
                    // point, are rejected.
                    if (codePoint > 1114111) {
                        throw new IllegalArgumentException("Invalid unicode character value " + codePoint);
                    }
                    escaped = new char[12];
                    escaped[0] = '%';
                    escaped[1] = 'F';
                    escaped[3] = '%';
                    escaped[6] = '%';
                    escaped[9] = '%';
                    char[] hexDigits = f.h.b.d.a_2.d;
                    escaped[11] = hexDigits[codePoint & 0xf];
                    int shifted = codePoint >>> 4;
                    escaped[10] = hexDigits[shifted & 3 | 8];
                    int shifted2 = shifted >>> 2;
                    escaped[8] = hexDigits[shifted2 & 0xf];
                    int shifted3 = shifted2 >>> 4;
                    escaped[7] = hexDigits[shifted3 & 3 | 8];
                    int shifted4 = shifted3 >>> 2;
                    escaped[5] = hexDigits[shifted4 & 0xf];
                    int shifted5 = shifted4 >>> 4;
                    escaped[4] = hexDigits[shifted5 & 3 | 8];
                    escaped[2] = hexDigits[shifted5 >>> 2 & 7];
                }
                // Supplementary code points span two chars, so the index moves past both.
                int nextIndex = (Character.isSupplementaryCodePoint(codePoint) ? 2 : 1) + index;
                if (escaped != null) {
                    // Chars from unescapedStart up to index were passed over and are copied in
                    // bulk ahead of the escape.
                    int charsSkipped = index - unescapedStart;
                    int destAfterSkipped = destIndex + charsSkipped;
                    int sizeNeeded = escaped.length + destAfterSkipped;
                    if (dest.length < sizeNeeded) {
                        // Growth leaves room for the rest of the input plus 32 spare chars: end
                        // 100, index 10 and sizeNeeded 15 give 137. A negative size means the int
                        // overflowed.
                        int newSize = end - index + sizeNeeded + 32;
                        if (newSize < 0) {
                            throw new AssertionError("Cannot increase internal buffer any further");
                        }
                        char[] grown = new char[newSize];
                        if (destIndex > 0) {
                            System.arraycopy(dest, 0, grown, 0, destIndex);
                        }
                        dest = grown;
                    }
                    if (charsSkipped > 0) {
                        json.getChars(unescapedStart, index, dest, destIndex);
                        destIndex = destAfterSkipped;
                    }
                    if (escaped.length > 0) {
                        System.arraycopy(escaped, 0, dest, destIndex, escaped.length);
                        destIndex += escaped.length;
                    }
                    unescapedStart = nextIndex;
                }
                // Skips the next run of table chars. They stay in json and are later copied in one
                // getChars.
                for (index = nextIndex; index < end; index++) {
                    char following = json.charAt(index);
                    boolean[] safeFollowing = percentEscaper.b;
                    if (following >= safeFollowing.length || !safeFollowing[following]) {
                        break;
                    }
                }
            }
            // Copies the tail after the last escape, growing dest to exactly the final length if
            // needed.
            int remaining = end - unescapedStart;
            if (remaining > 0) {
                int finalSize = remaining + destIndex;
                if (dest.length < finalSize) {
                    if (finalSize < 0) {
                        throw new AssertionError("Cannot increase internal buffer any further");
                    }
                    char[] grown = new char[finalSize];
                    if (destIndex > 0) {
                        System.arraycopy(dest, 0, grown, 0, destIndex);
                    }
                    dest = grown;
                }
                json.getChars(unescapedStart, end, dest, destIndex);
                destIndex = finalSize;
            }
            json = new String(dest, 0, destIndex);
            // The inner pass does all the escaping, so the outer loop ends after it.
            break;
        }

        script.append(json);
        script.append("\"))");

        return script.toString();
    }

    public static String toJson(Object pandaObject) {
        return toJsonOrNull(pandaObject, null);
    }

    /**
     * Returns null for a null object or when serialization throws any exception.
     */
    public static String toJsonOrNull(Object pandaObject, PSCException error) {
        String returnValue = null;

        if (pandaObject != null) {
            try {
                returnValue = mapper.k(pandaObject);
            } catch (Exception e) {
                // Serialization failures yield null
            }
        }

        return returnValue;
    }

}
