/*
 * Tests ISBN's entry point by swapping System.out for a buffer and restoring it in finally, then
 * tests check on a lowercase x in the last place and on a one-character string.
 */
package com.evdafen.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ISBNTest {

    @Test
    public void mainPrintsItsChecks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ISBN.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // Trimming and collapsing each whitespace run to one space makes the comparison
        // independent of line separators.
        assertEquals("true false false false false false false", out.toString().trim().replaceAll("\\s+", " "));
    }

    @Test
    public void checkTakesALowerCaseXAsTenAtTheEnd() {
        assertTrue(ISBN.check("1-90005-678-x"));
    }

    @Test
    public void checkRefusesFewerThanTenDigits() {
        assertFalse(ISBN.check("0"));
    }
}
