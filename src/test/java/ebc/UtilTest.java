package ebc;

import static org.junit.Assert.assertEquals;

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
        assertEquals("ba", Util.replace("aaa", "aa", "b"));
        assertEquals("abc", Util.replace("abc", "-", "+"));
    }
}
