package com.talsatra.connectedsystems.rpa.v1.shared.generators.configuration;

import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ChoiceGenerator;
import com.talsatra.connectedsystems.rpa.v1.shared.model.Robot;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generates a collection of {@link Robot} choices. Requires some means of calling Blueprism to load the list of Robot's. 
 */
public class RobotChoiceGenerator implements ChoiceGenerator {

  private final Supplier<IntegrationResponse> responseSupplier;
  /**
   * Starts false and only ever becomes true, so one failed call leaves it set for later generate()
   * calls on this instance.
   */
  private boolean hasError;

  /**
   * Standard Constructor.
   * @param responseSupplier - function that will execute the desired BP rest call in returning request list of {@link Robot}s from Blueprism
   */
  public RobotChoiceGenerator(Supplier<IntegrationResponse> responseSupplier) {
    this.responseSupplier = responseSupplier;
    this.hasError = false;
  }

  @Override
  public List<Choice> generate() {

    List<Choice> robotChoices = Lists.newArrayList();

    IntegrationResponse robotResponse = responseSupplier.get();
    if(robotResponse.isSuccess()) {
      // "Result" is the key that PassThroughSuccessMapper stores the mapped value under.
      final List<Robot> robots = (List<Robot>) robotResponse.getResult().get("Result");
      // sorted() uses Robot's natural ordering; each choice shows the robot name and stores its
      // id.
      robotChoices = robots.stream().sorted().map(r -> Choice.builder().name(r.getName()).value(r.getId()).build()).collect(Collectors.toList());  
    } else {
      hasError = true;
    }

    // On failure this is empty, and only hasError() tells it apart from an empty robot list.
    return robotChoices;
  }
  
  @Override
  public boolean hasError() {
    return hasError;
  }

}
