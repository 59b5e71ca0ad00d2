/*
 * Tests the /config page over HTTP. GET renders a form filled with PrivanorConfig's current
 * values. A form POST saves the four settings both in memory and in the external file, then
 * redirects back to /config, where a confirmation shows once. A POST with an empty field gets the
 * form back with an error and changes neither the settings nor the file.
 */
package com.privanor.servlet;

import static com.privanor.RunningApp.URA_URL;
import static com.privanor.RunningApp.send;
import static com.privanor.RunningApp.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privanor.config.PrivanorConfig;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigServletTest {

    private static HttpResponse<String> save(String uraUrl, String tin, String deviceNo, String taxpayerID) throws Exception {
        // Only uraUrl is URL-encoded, because it holds characters such as ':' and '/'. The other
        // values are sent as given, so tests must pass values that need no encoding.
        String form = "uraUrl=" + URLEncoder.encode(uraUrl, StandardCharsets.UTF_8)
                + "&tin=" + tin + "&deviceNo=" + deviceNo + "&taxpayerID=" + taxpayerID;
        return send(to("/config").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    @Test
    void showsTheFormWithTheCurrentValues() throws Exception {
        HttpResponse<String> page = send(to("/config").GET());

        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<form method=\"post\">"));
        assertTrue(page.body().contains("name=\"uraUrl\" value=\"" + PrivanorConfig.getInstance().get("privanor.ura.url", null) + "\""));
        assertTrue(page.body().contains("name=\"tin\" value=\"" + PrivanorConfig.getInstance().get("privanor.tin", null) + "\""));
    }

    @Test
    void savesTheSettingsAndRefusesAnEmptyField() throws Exception {
        HttpResponse<String> saved = save(URA_URL, "1000000042", "TCS-SAVED", "1");
        // A successful save answers 302 to /config. The new device number is visible at once both
        // in the shared config and in the file.
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("/config"));
        assertEquals("TCS-SAVED", PrivanorConfig.getInstance().get("privanor.deviceNo", null));
        String file = Files.readString(Path.of(PrivanorConfig.EXTERNAL_PATH));
        assertTrue(file.contains("privanor.deviceNo=TCS-SAVED"));

        String page = send(to("/config").GET()).body();
        assertTrue(page.contains("Settings saved."));
        assertTrue(page.contains("name=\"tin\" value=\"1000000042\""));
        assertFalse(send(to("/config").GET()).body().contains("Settings saved."), "the message shows once");

        HttpResponse<String> refused = save(URA_URL, "", "TCS-OTHER", "1");
        // The refused POST answers 200 with the form instead of redirecting. The file stays
        // exactly as the successful save wrote it.
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("All fields are required."));
        assertEquals("TCS-SAVED", PrivanorConfig.getInstance().get("privanor.deviceNo", null));
        assertEquals(file, Files.readString(Path.of(PrivanorConfig.EXTERNAL_PATH)));
    }
}
