/*
 * Pins the rules of AppUtils for reading ISO dates, for deciding whether a moving value passed a
 * marker, and for finding a map key written in another case style. It also checks that
 * JsonUtils.toJsEval output reads back unchanged when Rhino evaluates it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mozilla.javascript.Context;

import java.util.HashMap;

/** The rules the start path reads server data with: dates, marker crossing, keys of any style, data handed to the script core. */
public class AppUtilsTest {

    @Test
    public void parseIsoDateReadsZuluOffsetsAndMillisAndGivesZeroOtherwise() {
        long expected = 1580464800000L; // 2020-01-31T10:00:00Z
        // The same instant written four ways: 12:00 at +02:00 and 09:30:00.250 at -00:30 both come
        // back to 10:00Z, the second with 250 ms more.
        assertEquals(expected, AppUtils.parseIsoDate("2020-01-31T10:00:00.000Z"));
        assertEquals(expected, AppUtils.parseIsoDate("2020-01-31T10:00:00Z"));
        assertEquals(expected, AppUtils.parseIsoDate("2020-01-31T12:00:00+02:00"));
        assertEquals(expected + 250, AppUtils.parseIsoDate("2020-01-31T09:30:00.250-00:30"));
        // A null input and a non-ISO text both give 0, not an exception.
        assertEquals(0, AppUtils.parseIsoDate(null));
        assertEquals(0, AppUtils.parseIsoDate("31/01/2020"));
    }

    @Test
    public void isInRangeCountsMovesEitherWayAndWrappedMovesOnlyWhenRepeating() {
        // The marker counts whichever way the move went (10 to 20 or 20 to 10), and an end point
        // counts as passed, as 20 shows.
        assertTrue(AppUtils.isInRangeLong(15, 10, 20, 0, 100, 0));
        assertTrue(AppUtils.isInRangeLong(15, 20, 10, 0, 100, 0));
        assertTrue(AppUtils.isInRangeLong(20, 10, 20, 0, 100, 0));
        assertFalse(AppUtils.isInRangeLong(25, 10, 20, 0, 100, 0));
        // A repeating timeline that went from 90 round to 10 passed 95 and 5, not 50.
        assertTrue(AppUtils.isInRangeLong(95, 90, 10, 0, 100, -1));
        // The wrapped move from 90 to 10 covers 90 to 100 and 0 to 10, so 5 is inside it.
        assertTrue(AppUtils.isInRangeLong(5, 90, 10, 0, 100, -1));
        assertFalse(AppUtils.isInRangeLong(50, 90, 10, 0, 100, -1));
        // Without repeat the same move went back through 50.
        assertTrue(AppUtils.isInRangeLong(50, 90, 10, 0, 100, 0));
        // A compass turning from 350 degrees to 10 crosses north (0), not south.
        float deg = (float) (Math.PI / 180);
        // The same rule in radians: a full turn is 360 * deg, so a move from 350 to 10 wraps
        // through 0.
        assertTrue(AppUtils.isInRangeFloat(0, 350 * deg, 10 * deg, 0, 360 * deg, -1));
        assertFalse(AppUtils.isInRangeFloat(180 * deg, 350 * deg, 10 * deg, 0, 360 * deg, -1));
    }

    @Test
    public void getMapValueAnyCaseMatchesCamelSnakeAndUpperKeysButNotLongerOnes() {
        HashMap<String, Object> map = new HashMap<>();
        // Keys stored in snake case, all upper case and exact form, so each lookup below has to
        // find a different style.
        map.put("icon_id", "snake");
        map.put("revoke_token_stored", "stored");
        map.put("REVOKETOKEN", "upper");
        map.put("name", "exact");
        assertEquals("exact", AppUtils.getMapValueAnyCase(map, "name"));
        assertEquals("snake", AppUtils.getMapValueAnyCase(map, "iconId"));
        // revokeToken finds the upper-case key REVOKETOKEN and not revoke_token_stored, which only
        // starts with the same words.
        assertEquals("upper", AppUtils.getMapValueAnyCase(map, "revokeToken"));
        assertEquals("stored", AppUtils.getMapValueAnyCase(map, "revokeTokenStored"));
        // A key in no style and a null map both give null.
        assertNull(AppUtils.getMapValueAnyCase(map, "links"));
        assertNull(AppUtils.getMapValueAnyCase(null, "links"));
    }

    @Test
    public void anObjectHandedToTheScriptCoreReadsBackAsIs() {
        HashMap<String, Object> value = new HashMap<>();
        value.put("color", "#ff0000, 50% \"a\"");
        // Context.exit sits in finally so the thread's Rhino context is released even when the
        // assertion fails.
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            // The colour text holds a comma, a percent sign and double quotes, so toJsEval has to
            // quote it so the string survives evaluation; the result must equal the input string.
            assertEquals("#ff0000, 50% \"a\"", cx.evaluateString(cx.initStandardObjects(), JsonUtils.toJsEval(value) + ".color", "eval", 1, null));
        } finally {
            Context.exit();
        }
    }
}
