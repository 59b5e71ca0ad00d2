/*
 * Defines the envelope object that UraHttpClient sends. data carries the Base64 content with
 * description flags, globalInfo carries fixed codes plus the per-request time, TIN and exchange
 * id, and returnStateInfo is empty. Fixed values are field defaults, but the three top-level parts
 * stay null until the caller assigns them, as InvoiceDetailsQueryService does.
 */
package com.privanor.t108.ura;

import java.util.Map;

public class UraRequest {

    public Data data;
    public GlobalInfo globalInfo;
    public ReturnStateInfo returnStateInfo;

    public static class Data {
        public String content;              // Base64 JSON
        public String signature = "";

        public DataDescription dataDescription = new DataDescription();
    }

    public static class DataDescription {
        public String codeType = "0";
        public String encryptCode = "0";
        public String zipCode = "0";
    }

    public static class GlobalInfo {
        public String appId = "AP04";
        public String interfaceCode = "T108";
        public String requestCode = "TP";
        public String responseCode = "TA";
        public String version = "1.1.20191201";
        public String requestTime;
        public String tin;
        public String userName = "SAMPLEUSER";
        public String dataExchangeId;

        /**
         * Left null unless a caller sets it; InvoiceDetailsQueryService never does.
         */
        public Map<String, Object> extendField;
    }

    public static class ReturnStateInfo {
        public String returnCode = "";
        public String returnMessage = "";
    }
}
