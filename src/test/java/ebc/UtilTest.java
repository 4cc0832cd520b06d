/*
 * Tests Util's SQL quoting, its markup stripping, its plain string replacement, and that an image
 * it loads can be garbage-collected.
 */
package ebc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Image;
import java.lang.ref.WeakReference;

import org.junit.Test;

public class UtilTest {

    @Test
    public void sqlEscapeDoublesEachQuoteAndKeepsNewLines() {
        assertEquals("", Util.sqlEscape(null));
        assertEquals("o''k''s", Util.sqlEscape("o'k's"));
        assertEquals("one\ntwo", Util.sqlEscape("one\ntwo"));
    }

    @Test
    public void clearXMLDecodesMarkupThenDropsTagsAndBreaksLines() {
        assertEquals("A bold tale.\n\nNext\nend", Util.clearXML("A &lt;b&gt;bold</b> tale.<p>Next<BR>end"));
        assertEquals("cut ", Util.clearXML("cut <never closed"));
    }

    @Test
    public void replaceReplacesEachMatchWithoutOverlap() {
        assertEquals("a+b+c", Util.replace("a-b-c", "-", "+"));
        // Matches are taken left to right, and the scan resumes after each one: "aaa" becomes "b"
        // plus the last "a", i.e. "ba".
        assertEquals("ba", Util.replace("aaa", "aa", "b"));
        assertEquals("abc", Util.replace("abc", "-", "+"));
    }

    @Test
    public void loadImageKeepsNoHoldOnTheImageItLoaded() throws Exception {
        WeakReference<Image> image = new WeakReference<>(Util.loadImage(Util.class.getResource("res/nocover.gif")));
        // System.gc is only a request, so collection is retried up to 50 times, 20 ms apart.
        for (int i = 0; (i < 50) && (image.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(image.get());
    }
}
