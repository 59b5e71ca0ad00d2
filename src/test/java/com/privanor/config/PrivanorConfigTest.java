/*
 * Checks how PrivanorConfig layers its sources. With an external file holding only a taxpayer ID,
 * reload takes that key from the file, still answers the URL from another source, and returns the
 * caller's default for a key that no source defines. Four settings written by save are then what a
 * later reload reads back.
 */
package com.privanor.config;

import static com.privanor.RunningApp.URA_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PrivanorConfigTest {

    @Test
    void theExternalFileWinsOverTheClasspathAndASaveIsWhatAReloadReads() throws Exception {
        PrivanorConfig config = PrivanorConfig.getInstance();
        Path external = Path.of(PrivanorConfig.EXTERNAL_PATH);
        Files.createDirectories(external.getParent());
        // The file holds a single key, so any other key the assertions below find must come from
        // somewhere other than this file.
        Files.writeString(external, "privanor.taxpayerID=9\n");
        try {
            config.reload();
            assertEquals("9", config.get("privanor.taxpayerID", null));
            assertEquals("http://127.0.0.1:9880/efristcs/ws/tcsapp/getInformation", config.get("privanor.ura.url", null));
            assertEquals("fallback", config.get("privanor.tin", "fallback"));
        } finally {
            // Kept in finally so the four settings are saved even when an assertion above fails,
            // and later tests do not read the one-key file.
            config.save(URA_URL, "1000000000", "TCS-TEST-1", "1");
        }

        config.reload();
        assertEquals(URA_URL + " 1000000000 TCS-TEST-1 1", config.get("privanor.ura.url", null) + " "
                + config.get("privanor.tin", null) + " " + config.get("privanor.deviceNo", null) + " "
                + config.get("privanor.taxpayerID", null));
    }
}
