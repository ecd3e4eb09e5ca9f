/*
 * Turns the node listing from the response supplier into dropdown choices. Each choice is labelled
 * with the node's custom name and a localized status, and carries the node name as its value. Free
 * online nodes come first, then busy ones marked unavailable, then offline ones, each group sorted
 * by custom name ignoring case. A failed response yields an empty list and sets the flag read by
 * hasError, so callers must call generate before hasError.
 */
package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Node;
import com.talsatra.connectedsystems.rpa.v1.shared.model.NodeResult;
import com.talsatra.connectedsystems.rpa.v1.shared.model.RobotNodes;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generates nodes
 */
public class NodeChoiceGenerator implements ChoiceGenerator {

  public static final String NODE_ONLINE_I18N_KEY = "online";
  public static final String NODE_OFFLINE_I18N_KEY = "offline";
  public static final String NODE_UNAVAILABLE_I18N_KEY = "unavailable";

  private final Supplier<IntegrationResponse> responseSupplier;
  private final TalsatraRPALocalizer localizer;
  /**
   * Starts false and is only ever set to true by generate; nothing resets it for later calls.
   */
  private boolean hasError;

  public NodeChoiceGenerator(
      Supplier<IntegrationResponse> responseSupplier, TalsatraRPALocalizer localizer) {
    this.responseSupplier = responseSupplier;
    this.localizer = localizer;
    this.hasError = false;
  }

  @Override
  public List<Choice> generate() {
    IntegrationResponse nodesResponse = responseSupplier.get();
    if (nodesResponse.isSuccess()) {
      NodeResult nodeResult = (NodeResult) nodesResponse.getResult().get("Result");
      RobotNodes robotNodes = nodeResult.getResult();

      List<Choice> onlineFree =
          choices(
              robotNodes::getOnlineFree,
              NODE_ONLINE_I18N_KEY);
      List<Choice> onlineBusy =
          choices(
              robotNodes::getOnlineBusy,
              NODE_UNAVAILABLE_I18N_KEY);
      List<Choice> offline =
          choices(
              robotNodes::getOffline,
              NODE_OFFLINE_I18N_KEY);

      return Lists.newArrayList(
          Iterables.concat(
              onlineFree,
              onlineBusy,
              offline));
    } else {
      this.hasError = true;
      return Lists.newArrayList();
    }
  }

  @Override
  public boolean hasError() {
    return this.hasError;
  }

  private List<Choice> choices(Supplier<List<Node>> robotNodes, String statusKey) {
    // Sorting happens within each group before the groups are joined, so custom names beta and
    // Alpha become Alpha, beta.
    return robotNodes.get().stream()
        .sorted((n1, n2) -> String.CASE_INSENSITIVE_ORDER.compare(n1.getNodeCustomName(), n2.getNodeCustomName()))
        .map(node -> toChoice(node, statusKey))
        .collect(Collectors.toList());
  }
  
  private Choice toChoice(Node node, String statusKey) {
    String customName = node.getNodeCustomName();
    String nodeName = node.getNodeName();
    // For example, custom name Lab-1 and node name node-7 give the label "Lab-1 (status text)" and
    // the value node-7.
    return Choice.builder()
        .name(customName + " (" + localizer.getIntNodeStatus(statusKey) + ")")
        .value(nodeName)
        .build();
  }

}
