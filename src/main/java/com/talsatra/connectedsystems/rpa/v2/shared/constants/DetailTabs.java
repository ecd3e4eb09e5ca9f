/*
 * Holds fixed display keys for the status code, body, URI, method and protocol detail fields, plus
 * a fixed mask string; the private constructor blocks instantiation.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.constants;

/**
 * Localize base names for technical detail tabs
 */
public final class DetailTabs {

    public static final String STATUS_CODE_KEY = "Status Code";

    public static final String BODY_KEY = "Body";

    public static final String URI_KEY = "URI";

    public static final String METHOD_KEY = "Method";

    public static final String PROTOCOL_KEY = "Protocol";

    public static final String MASKED_VALUE = "**********";

    private DetailTabs() {
    }
}
