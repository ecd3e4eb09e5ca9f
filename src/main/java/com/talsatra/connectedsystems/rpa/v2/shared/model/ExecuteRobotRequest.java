/*
 * Carries what is needed to start a robot run: the host and API key from an AuthInfo, the target
 * node, robot name, run description, priority and the parameter list. The Builder holds the
 * AuthInfo whole and unpacks it only in the private constructor.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.model;

import java.util.List;
import java.util.Map;

public class ExecuteRobotRequest {
    private final String host;
    private final String apiKey;
    private final String node;
    private final String robotName;
    private final String runDescription;
    private final String priority;
    /**
     * Same shape as the list ExecutableParameterMapper.map returns: one map per parameter with
     * name and value keys, plus fileNameValue for documents.
     */
    private final List<Map<String, String>> instructionList;

    public String getHost() {
        return host;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getNode() {
        return node;
    }

    public String getRobotName() {
        return robotName;
    }

    public String getRunDescription() {
        return runDescription;
    }

    public String getPriority() {
        return priority;
    }

    public List<Map<String, String>> getInstructionList() {
        return instructionList;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * authInfo must be set before build, or reading its host throws NullPointerException; every
     * other field may stay null.
     */
    private ExecuteRobotRequest(AuthInfo authInfo, String node, String robotName, String runDescription, String priority, List<Map<String, String>> instructionList) {
        this.host = authInfo.getHost();
        this.apiKey = authInfo.getApiKey();
        this.node = node;
        this.robotName = robotName;
        this.runDescription = runDescription;
        this.priority = priority;
        this.instructionList = instructionList;
    }

    public static class Builder {
        /**
         * Kept whole until build, so the last AuthInfo set wins.
         */
        private AuthInfo authInfo;
        private String node;
        private String robotName;
        private String runDescription;
        private String priority;
        private List<Map<String, String>> instructionList;

        public Builder authInfo(AuthInfo authInfo) {
            this.authInfo = authInfo;
            return this;
        }

        public Builder node(String node) {
            this.node = node;
            return this;
        }

        public Builder robotName(String robotName) {
            this.robotName = robotName;
            return this;
        }

        public Builder runDescription(String runDescription) {
            this.runDescription = runDescription;
            return this;
        }

        public Builder priority(String priority) {
            this.priority = priority;
            return this;
        }

        /**
         * The list is stored without copying, so later changes to it show up in built requests.
         */
        public Builder instructionList(List<Map<String, String>> instructionList) {
            this.instructionList = instructionList;
            return this;
        }

        /**
         * Each call makes a new request, but all of them share the same instructionList reference.
         */
        public ExecuteRobotRequest build() {
            return new ExecuteRobotRequest(authInfo, node, robotName, runDescription, priority, instructionList);
        }
    }
}
