package com.talsatra.connectedsystems.rpa.v2.shared.constants;

/**
 * API paths for the RPA REST service
 *
 * NOTE - any new paths should be added based on the same pattern as the old paths.  If necessary, new base paths may
 * be introduced.
 */
public final class Paths {

    private static final String BASE_PATH = "/rpa/rest";

    /**
     * Endpoints mix this base and BASE_PATH, so check which one each path uses.
     */
    private static final String BASE_PATH_V2 = "/rpa/rest/oo";

    public static final String GET_NODES = BASE_PATH_V2 + "/robot/nodes";

    public static final String GET_ROBOT_WORKFLOW_PARAMETERS = BASE_PATH_V2 + "/robot/workflowVarParams";

    public static final String GET_ROBOTS = BASE_PATH + "/robot/list";

    public static final String RUN_ROBOT = BASE_PATH_V2 + "/robot/runWithVariables";

    public static final String GET_DETAILED_EXECUTION_RESULT = BASE_PATH + "/robot/detailedResult";

    public static final String GET_WORKFLOW_VARIABLES = BASE_PATH_V2 + "/robot/resultWithVars";

    /**
     * The trailing space separates the scheme from the token appended after it.
     */
    public static final String BEARER = "Bearer ";


    private Paths() {
    }
}
