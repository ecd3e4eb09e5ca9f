package com.talsatra.connectedsystems.rpa.v2.shared.constants;

/**
 * Query parameter labels to be used when constructing URIs
 */
public final class QueryParameters {

    public static final String ROBOT_NAME = "robotName";

    public static final String EXECUTION_ID = "executionId";

    /**
     * Snake case, unlike the other labels; the literal is used exactly as written.
     */
    public static final String ACCESS_TOKEN = "access_token";

    private QueryParameters() {
    }
}
