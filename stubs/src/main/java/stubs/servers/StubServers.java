// Stand-in: the HTTPS server in front of every outside server stand-in, routed by host name.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on port 443 of the address the host names resolve to (the JVM's
 * -Djdk.net.hosts.file, by default stubs/hosts), with the certificate of the keystore that
 * stubs/keystore.sh makes (-Dstubs.keystore, by default stubs-keystore.p12 beside the trust store).
 * Each request goes to the service registered for its Host header; an unknown host gets 404.
 */
public final class StubServers {

  private static final GoogleSignIn GOOGLE_SIGN_IN = new GoogleSignIn();

  /**
   * Host name to its service: one line per host name.
   */
  private static final Map<String, StubService> SERVICES = new TreeMap<>();

  static {
    SERVICES.put("accounts.google.com", GOOGLE_SIGN_IN);
    SERVICES.put("www.googleapis.com", new PathRoutes().add("/oauth2/", GOOGLE_SIGN_IN).add("/", new GoogleDrive()));
    SERVICES.put("account-d.docusign.com", new DocuSignSignIn());
    SERVICES.put("demo.docusign.net", new DocuSignESignature());
    SERVICES.put("login.microsoftonline.com", new MicrosoftSignIn());
    SERVICES.put("accounts.accesscontrol.windows.net", new AccessControlSignIn());
    SERVICES.put("rpa.talsatra.test", new RpaServer());
    SERVICES.put(DynamicsWebApi.HOST, new DynamicsWebApi());
    SERVICES.put("contoso.sharepoint.com", new SharePointServer());
  }

  private static final String PASSWORD = "changeit";

  private static boolean started;

  private StubServers() {
  }

  /**
   * Serves until the process is stopped, so that jobs run one after another share what the
   * stand-ins hold: {@code stubs/run.sh --serve}.
   */
  public static void main(final String[] args) throws InterruptedException {
    start();
    Thread.currentThread().join();
  }

  /**
   * Starts the server once per JVM. When the address's port 443 is already taken, that server is
   * taken to be a running stand-in and is used as it is.
   */
  public static synchronized void start() {
    if (started) {
      return;
    }
    final InetSocketAddress address;
    try {
      address = new InetSocketAddress(InetAddress.getByName("www.googleapis.com"), 443);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot resolve the stand-in host names; is -Djdk.net.hosts.file set?", e);
    }
    try {
      final HttpsServer https = HttpsServer.create(address, 50);
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
      https.createContext("/", StubServers::dispatch);
      https.setExecutor(Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
      }));
      https.start();
      System.err.println("stubs: serving " + SERVICES.keySet() + " on " + address);
    } catch (BindException e) {
      System.err.println("stubs: " + address + " is already served; using that stand-in");
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("Cannot start the stand-in server on " + address, e);
    }
    started = true;
  }

  private static void dispatch(final HttpExchange exchange) throws IOException {
    final String hostHeader = exchange.getRequestHeaders().getFirst("Host");
    final String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
    final StubService service = SERVICES.get(host);
    try {
      if (service == null) {
        Http.sendText(exchange, 404, "No stand-in for host " + host);
      } else {
        service.handle(exchange);
      }
    } catch (Exception e) {
      System.err.println("stubs: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " failed");
      e.printStackTrace();
      try {
        Http.sendJson(exchange, 500, Http.map("error", "stand-in failure", "message", String.valueOf(e)));
      } catch (IOException | RuntimeException alreadySent) {
        exchange.close();
      }
      return;
    }
    System.err.println("stubs: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> "
        + exchange.getResponseCode());
  }

  private static SSLContext sslContext() throws IOException, GeneralSecurityException {
    final Path keystore = keystore();
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      keys.load(in, PASSWORD.toCharArray());
    }
    final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }

  private static Path keystore() {
    final String configured = System.getProperty("stubs.keystore");
    if (configured != null) {
      return Paths.get(configured);
    }
    final String trustStore = System.getProperty("javax.net.ssl.trustStore");
    if (trustStore != null) {
      return Paths.get(trustStore).resolveSibling("stubs-keystore.p12");
    }
    return Paths.get("stubs", "target", "stubs-keystore.p12");
  }
}
