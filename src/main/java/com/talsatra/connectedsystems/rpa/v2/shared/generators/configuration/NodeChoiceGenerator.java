/*
 * Turns the node-list response into dropdown choices. generate reads the response from the
 * supplier, casts its "Result" entry to NodeResult, and builds three groups from RobotNodes:
 * online free, online busy and offline, in that order. Within each group, nodes are sorted
 * case-insensitively by custom name. Each choice shows that name plus a localized status and
 * carries the node name as its value. A failed response yields an empty list and sets hasError,
 * which callers read after generate.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v2.shared.model.Node;
import com.talsatra.connectedsystems.rpa.v2.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v2.shared.model.RobotNodes;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class NodeChoiceGenerator implements ChoiceGenerator {
    public static final String NODE_ONLINE_I18N_KEY = "online";
    public static final String NODE_OFFLINE_I18N_KEY = "offline";
    public static final String NODE_UNAVAILABLE_I18N_KEY = "unavailable";

    private final Supplier<IntegrationResponse> responseSupplier;
    private final TalsatraRPALocalizer localizer;
    /**
     * Only a failed generate sets this, and nothing clears it, so once true it stays true for this
     * instance.
     */
    private boolean hasError;

    /**
     * Creates a nodes choice generator
     *
     * @param responseSupplier the supplier of the integration response containing the data being used by this generator
     * @param localizer an Talsatra RPA Localizer
     */
    public NodeChoiceGenerator(Supplier<IntegrationResponse> responseSupplier,
            TalsatraRPALocalizer localizer) {
        this.responseSupplier = responseSupplier;
        this.localizer = localizer;
        this.hasError = false;
    }

    @Override
    public List<Choice> generate() {
        IntegrationResponse nodesResponse = responseSupplier.get();

        if (nodesResponse.isSuccess()) {
            Map<String, Object> result = nodesResponse.getResult();
            NodeResult nodeResult = (NodeResult) result.get("Result");
            RobotNodes robotNodes = nodeResult.getResult();

            List<Choice> onlineFree = choices(robotNodes::getOnlineFree, NODE_ONLINE_I18N_KEY);
            List<Choice> onlineBusy = choices(robotNodes::getOnlineBusy, NODE_UNAVAILABLE_I18N_KEY);
            List<Choice> offline = choices(robotNodes::getOffline, NODE_OFFLINE_I18N_KEY);

            // Concatenation keeps the group order, so free nodes are listed first and offline
            // nodes last.
            return Lists.newArrayList(Iterables.concat(onlineFree, onlineBusy, offline));
        } else {
            // The empty list plus this flag lets a caller tell a failure apart from a successful
            // response with no nodes.
            hasError = true;
            return Lists.newArrayList();
        }
    }

    @Override
    public boolean hasError() {
        return hasError;
    }

    private List<Choice> choices(Supplier<List<Node>> robotNodes, String statusKey) {
        return robotNodes.get()
                .stream()
                .sorted((n1, n2) -> String.CASE_INSENSITIVE_ORDER.compare(n1.getNodeCustomName(), n2.getNodeCustomName()))
                .map(node -> toChoice(node, statusKey))
                .collect(Collectors.toList());
    }

    private Choice toChoice(Node node, String statusKey) {
        String customName = node.getNodeCustomName();
        String nodeName = node.getNodeName();

        // Example: custom name "Build01", node name "node-7" and key "online" give the name
        // "Build01 (" + localized online status + ")" and the value "node-7".
        return Choice.builder()
                .name(customName + " (" + localizer.getIntNodeStatus(statusKey) + ")")
                .value(nodeName)
                .build();
    }
}
