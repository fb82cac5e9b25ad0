/*
 * Loads the connection factory and connection provisions against a broker on HOST and checks what
 * they build from their properties. A factory takes host, port and credentials. A connection names
 * its factory provision, optionally gives itself a client name or a list of addresses, and is
 * closed by unload. Failed loads must throw without exposing the password, and must name an
 * unknown factory in the message.
 */
package nstream.adapter.rabbitmq;

import static nstream.adapter.rabbitmq.RabbitMqExample.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import nstream.adapter.common.provision.ProvisionLoader;

import org.junit.jupiter.api.Test;

/**
 * Factory and connection provisions against the broker on rabbitmq.host (localhost by default).
 */
class ProvisionTest {

  /**
   * Read once for the class; every test expects a broker at this host on port 5672.
   */
  static final String HOST = System.getProperty("rabbitmq.host", "localhost");

  @Test
  void connectionProvisionOpensNamedConnectionThroughFactoryProvisionAndUnloadCloses() {
    ProvisionLoader.loadProvision("testFactory", new ConnectionFactoryProvision(),
        properties("rabbitmq.host", HOST, "rabbitmq.port", "5672", "rabbitmq.username", "guest"));
    final ConnectionFactory factory = ProvisionLoader.<ConnectionFactory>getProvision("testFactory").value();
    assertEquals(HOST, factory.getHost());
    assertEquals(5672, factory.getPort());

    ProvisionLoader.loadProvision("testConnection", new ConnectionProvision(),
        properties("connectionFactoryProvisionName", "testFactory", "rabbitMqConnectionName", "provision-test"));
    final Connection connection = ProvisionLoader.<Connection>getProvision("testConnection").value();
    assertTrue(connection.isOpen());
    assertEquals("provision-test", connection.getClientProvidedName());
    ProvisionLoader.getProvision("testConnection").unload();
    assertFalse(connection.isOpen());
  }

  @Test
  void badPropertiesFailTheLoad() {
    final RuntimeException badPort = assertThrows(RuntimeException.class, () -> ProvisionLoader.loadProvision("badFactory",
        new ConnectionFactoryProvision(), properties("rabbitmq.port", "no number", "rabbitmq.password", "secret")));
    assertFalse(badPort.getMessage().contains("secret"));
    // ProvisionLoader registers a provision only after load returns, so a failed load leaves
    // nothing under badConnection. That lets the next check reuse the name.
    assertThrows(IllegalArgumentException.class, () -> ProvisionLoader.loadProvision("badConnection",
        new ConnectionProvision(), properties("connectionFactoryProvisionName", "")));
    final RuntimeException unknown = assertThrows(RuntimeException.class, () -> ProvisionLoader.loadProvision(
        "badConnection", new ConnectionProvision(), properties("connectionFactoryProvisionName", "noSuchFactory")));
    assertEquals("No appropriate ConnectionFactory provision found under noSuchFactory", unknown.getMessage());
  }

  @Test
  void addressListSkipsEntriesThatDoNotParse() throws Exception {
    // The factory's own port answers nothing, so only the good address can connect.
    ProvisionLoader.loadProvision("deadFactory", new ConnectionFactoryProvision(),
        properties("rabbitmq.host", HOST, "rabbitmq.port", "1"));
    ProvisionLoader.loadProvision("addrsConnection", new ConnectionProvision(), properties(
        "connectionFactoryProvisionName", "deadFactory", "rabbitMqConnectionAddrs", HOST + ":no port," + HOST + ":5672"));
    final Connection connection = ProvisionLoader.<Connection>getProvision("addrsConnection").value();
    assertEquals(5672, connection.getPort());
    // Closed directly because this provision is never unloaded; the registry keeps the closed
    // connection under addrsConnection.
    connection.close();
  }

}
