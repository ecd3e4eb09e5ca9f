// Stand-in: the OAuth clients and app registrations known to the sign-in stand-ins.
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads stubs/clients.properties: per sign-in service, each registered client id with its secret,
 * or with the certificate whose key signs its assertions, and the user who signs in.
 */
public final class Clients {

  private static final String RESOURCE = "stubs/clients.properties";

  private static final Properties REGISTERED = load();

  private Clients() {
  }

  /**
   * @param service "google", "docusign", "microsoft" or "acs"
   * @param clientId the client id as the service's registrations name it
   * @return the client's secret, or null when the client is not registered
   */
  public static String secret(final String service, final String clientId) {
    return clientId == null ? null : REGISTERED.getProperty(service + "." + clientId);
  }

  /**
   * @param service "docusign-jwt" or "microsoft-cert"
   * @return the registered certificate of the client, or null when it has none
   */
  public static X509Certificate certificate(final String service, final String clientId) {
    final String resource = secret(service, clientId);
    if (resource == null) {
      return null;
    }
    try (InputStream in = Clients.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + resource);
      }
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (CertificateException e) {
      throw new IllegalStateException(resource, e);
    }
  }

  /**
   * @return the client ids registered with the service
   */
  public static Set<String> clientIds(final String service) {
    final Set<String> ids = new TreeSet<>();
    for (final String key : REGISTERED.stringPropertyNames()) {
      if (key.startsWith(service + ".")) {
        ids.add(key.substring(service.length() + 1));
      }
    }
    return ids;
  }

  /**
   * @return the user who signs in at the service's authorization page
   */
  public static String user(final String service) {
    return REGISTERED.getProperty("user." + service);
  }

  private static Properties load() {
    final Properties properties = new Properties();
    try (InputStream in = Clients.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Missing " + RESOURCE);
      }
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties;
  }
}
