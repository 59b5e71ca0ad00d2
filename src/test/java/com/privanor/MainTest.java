/*
 * Checks that Main.main prints only its start banner, by capturing System.out and restoring it in
 * finally even if main throws.
 */
package com.privanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsTheStartBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops surrounding whitespace, such as the trailing line separator.
        assertEquals("Privanor Cypress API - Starting application...", printed.toString().trim());
    }
}
