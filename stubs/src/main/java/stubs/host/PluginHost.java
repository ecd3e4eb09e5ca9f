// Stand-in: the Talsatra platform (the host), which loads the plug-in templates and runs them.
package stubs.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.servers.StubServers;

/**
 * Runs one job file, as the platform would, against the stand-in servers, and prints one JSON
 * object on stdout (logs go to stderr): {@code stubs/run.sh JOB.json}. See README.md for the job
 * keys and the output.
 */
public final class PluginHost {

  private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  private PluginHost() {
  }

  public static void main(final String[] args) throws IOException {
    final PrintStream stdout = System.out;
    // Anything the templates print goes to stderr, so stdout holds only the JSON.
    System.setOut(System.err);
    Map<String, Object> output;
    if (args.length != 1) {
      output = Collections.singletonMap("error", Output.failure("job", "Usage: stubs/run.sh JOB.json"));
    } else {
      try {
        output = run(JSON.readValue(new File(args[0]), new TypeReference<LinkedHashMap<String, Object>>() { }));
      } catch (IOException e) {
        output = Collections.singletonMap("error", Output.exception("job", e));
      }
    }
    stdout.println(JSON.writeValueAsString(output));
    stdout.flush();
    System.exit(0);
  }

  /**
   * Runs a job given as a map, as from a job file (keep its keys in order, e.g. a LinkedHashMap).
   *
   * @param job the job
   * @return the output, as printed by {@link #main}
   */
  public static Map<String, Object> run(final Map<String, Object> job) {
    StubServers.start();
    if (job.containsKey("connectedSystem") || job.containsKey("integration")) {
      return new TemplateJob(job).run();
    }
    if (PlatformJobs.handles(job)) {
      return PlatformJobs.run(job);
    }
    return Collections.singletonMap("error", Output.failure("job",
        "The job names nothing to run (connectedSystem, integration, function, smartService)"));
  }
}
