/*
 * Holds one process-wide set of key/value settings. It is built at class load from a bundled
 * properties resource, then overlaid by a file under the user's home directory. Callers read
 * through get or snapshot, store the four connection settings with save (which rewrites the home
 * file), and rebuild from both sources with reload. Every public instance method that reads or
 * changes the shared Properties is locked on the single instance.
 */
package com.privanor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads configuration from:
 *   1. Classpath privanor.properties (baked into the built JAR)
 *   2. External privanor.properties under the user's home directory,
 *      whose entries override the classpath ones
 */
public class PrivanorConfig {

    public static final String EXTERNAL_PATH;

    private static final PrivanorConfig INSTANCE;

    static {
        // Fall back through the usual home locations, then the working directory
        String home = System.getProperty("user.home");
        // Each later source is tried only when the earlier ones gave null. With no home found, the
        // path resolves under the working directory, e.g. "./.privanor/privanor.properties".
        if (home == null) {
            home = System.getenv("USERPROFILE");
        }
        if (home == null) {
            home = System.getenv("HOME");
        }
        if (home == null) {
            home = ".";
        }
        EXTERNAL_PATH = home
                + File.separator + ".privanor"
                + File.separator + "privanor.properties";
        // This must follow the EXTERNAL_PATH assignment, because the constructor's load reads that
        // path.
        INSTANCE = new PrivanorConfig();
    }

    private final Properties props = new Properties();

    private static final String DEFAULT_URA_URL =
            "http://203.0.113.17:9880/efristcs/ws/tcsapp/getInformation";

    private PrivanorConfig() { load(); }

    public static PrivanorConfig getInstance() { return INSTANCE; }

    /**
     * Returns fallback when neither source defined the key.
     */
    public synchronized String get(String key, String fallback) {
        return props.getProperty(key, fallback);
    }

    /**
     * Entries are copied into a new Properties, so callers can change the result without touching
     * the shared one.
     */
    public synchronized Properties snapshot() {
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    /** Persist URL + device credentials to the external file. */
    public synchronized void save(String uraUrl, String tin, String deviceNo, String taxpayerID)
            throws IOException {
        // Values are set in memory before the file is written, so they stay in effect even if the
        // write throws. A null argument throws at its trim, after any earlier arguments were
        // already set.
        props.setProperty("privanor.ura.url", uraUrl.trim());
        props.setProperty("privanor.tin", tin.trim());
        props.setProperty("privanor.deviceNo", deviceNo.trim());
        props.setProperty("privanor.taxpayerID", taxpayerID.trim());

        File f = new File(EXTERNAL_PATH);
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            // store writes every loaded key, the bundled ones included, so afterwards the home
            // file holds the whole merged set.
            props.store(os, "PRIVANOR Configuration - edited via web UI");
        }
    }

    public synchronized void reload() { load(); }

    private void load() {
        // Clearing first lets reload drop keys that were removed from either source.
        props.clear();

        // 1. classpath
        try (InputStream is = getClass().getClassLoader()
                .getResourceAsStream("privanor.properties")) {
            if (is != null) props.load(is);
        } catch (IOException ignored) {}

        // 2. external file wins
        File ext = new File(EXTERNAL_PATH);
        // Properties.load replaces keys it has already seen, so loading this file second makes its
        // values win.
        if (ext.exists()) {
            try (InputStream is = new FileInputStream(ext)) {
                props.load(is);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Returns the built-in constant, whatever the loaded properties hold.
     */
    public String defaultUraUrl() { return DEFAULT_URA_URL; }
}
