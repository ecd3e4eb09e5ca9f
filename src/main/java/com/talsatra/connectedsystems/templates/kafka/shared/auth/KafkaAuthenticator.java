package com.talsatra.connectedsystems.templates.kafka.shared.auth;

import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaLocalizer;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaInputs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaAuthenticator {

  /**
   * Shared instance that uses the default factory; the package-level constructor swaps in a test
   * factory.
   */
  private static final KafkaAuthenticator INSTANCE = new KafkaAuthenticator();
  private static final Logger LOGGER = LoggerFactory.getLogger(KafkaAuthenticator.class);

  // Time limit for establishing an initial connection to Kafka
  private static final Integer TIMEOUT_LIMIT_SECONDS = 15;

  private final Function<KafkaInputs, AdminClient> adminClientFactory;

  private KafkaAuthenticator() {
    // A new admin client is built from the inputs' properties on each test.
    adminClientFactory = (kafkaInputs) -> AdminClient.create(kafkaInputs.asProperties());
  }

  @VisibleForTesting
  KafkaAuthenticator(Function<KafkaInputs, AdminClient> adminClientFactory) {
    this.adminClientFactory = adminClientFactory;
  }

  // constants for i18n resolution
  private static final String TEST_CONNECTION_PREFIX = "testConnection.";
  @VisibleForTesting
  static final String EXECUTION_ERROR = TEST_CONNECTION_PREFIX + "executionError";
  @VisibleForTesting
  static final String NO_TOPIC_FOUND = TEST_CONNECTION_PREFIX + "noTopicsFound";
  @VisibleForTesting
  static final String CONNECTION_TIMEOUT = TEST_CONNECTION_PREFIX + "connectionTimeout";
  @VisibleForTesting
  static final String BROKER_UNREACHABLE = TEST_CONNECTION_PREFIX + "brokerUnreachable";
  @VisibleForTesting
  static final String CONNECTION_INTERRUPTED = TEST_CONNECTION_PREFIX + "connectionInterrupted";

  public static KafkaAuthenticator getInstance() {
    return INSTANCE;
  }

  /**
   * This method tests a Kafka connection by attempting to list the available topics on the broker.
   * It swaps the thread's context class loader for the duration of the test and returns success if a
   * connection is established and the topic list is retrieved. Otherwise, it returns an error message.
   *
   * @param inputs      The configuration inputs for connecting to Kafka.
   * @param localizer   The localization helper for retrieving error messages.
   *
   * @return A TestConnectionResult indicating success if topics are found, or an error with a message if the connection fails.
   */
  public TestConnectionResult testConnection(KafkaInputs inputs, AbstractKafkaLocalizer localizer) {
    // Saving parent class loader to restore it before returning
    final ClassLoader original = Thread.currentThread().getContextClassLoader();

    // Load classes the Kafka client resolves by name through this class's loader rather than the
    // caller's; the finally block puts the caller's loader back.
    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    // try-with-resources closes the admin client on every path, including the early error returns
    // below.
    try (AdminClient adminClient = adminClientFactory.apply(inputs)) {
      // Both waits use the same 15-second limit: 15 * 1000 = 15000 ms for the request and 15
      // seconds for the future below.
      ListTopicsResult listTopicsResult = adminClient.listTopics(
          new ListTopicsOptions().timeoutMs(TIMEOUT_LIMIT_SECONDS * 1000)
              .listInternal(false));

      Collection<TopicListing> topicListings = listTopicsResult.listings()
          .get(TIMEOUT_LIMIT_SECONDS, TimeUnit.SECONDS);

      // A null listing is reported the same way as an unreachable broker.
      if (topicListings == null) {
        return TestConnectionResult.error(localizer.getMessage(BROKER_UNREACHABLE));
      }

      // Internal topics are excluded above, so a broker holding only internal topics fails here
      // with "no topics found".
      if (topicListings.isEmpty()) {
        return TestConnectionResult.error(localizer.getMessage(NO_TOPIC_FOUND));
      }

      return TestConnectionResult.success();
    } catch (ExecutionException e) {
      LOGGER.error(e.getMessage(), e);
      // typically caused by details that the user entered e.g., incorrect username/password
      return TestConnectionResult.error(localizer.getMessage(EXECUTION_ERROR, e.getMessage()));
    } catch (TimeoutException | java.util.concurrent.TimeoutException e) {
      LOGGER.error(e.getMessage(), e);
      // retrieving topic listing has not completed within the timeoutMs set in ListTopicsOptions
      return TestConnectionResult.error(localizer.getMessage(CONNECTION_TIMEOUT));
    } catch (KafkaException e) {
      LOGGER.error(e.getMessage(), e);
      // any Kafka exception thrown other than a TimeoutException
      return TestConnectionResult.error(localizer.getMessage(BROKER_UNREACHABLE));
    } catch (InterruptedException e) {
      LOGGER.error(e.getMessage(), e);
      // Re-set the interrupt flag so code up the call stack still sees the interruption.
      Thread.currentThread().interrupt();
      return TestConnectionResult.error(localizer.getMessage(CONNECTION_INTERRUPTED));
    } finally {
      // Runs on every exit, including exceptions not caught above, so the thread never keeps this
      // class's loader.
      Thread.currentThread().setContextClassLoader(original);
    }
  }
}
