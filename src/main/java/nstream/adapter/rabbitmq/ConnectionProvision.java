/*
 * Opens a RabbitMQ Connection on load and closes it on unload. Loading first resolves a
 * ConnectionFactory from another provision, named by the connectionFactoryProvisionName property.
 * The same properties then give the connection name and address list through
 * RabbitMqConnectionLoader. Each failure is logged before a RuntimeException is thrown.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.util.Log;

public class ConnectionProvision extends AbstractProvision<Connection> {

  @Override
  protected void loadValue(Log log, Properties properties) {
    final String connectionFactoryProvisionName =
        properties.getProperty("connectionFactoryProvisionName");

    // A missing value and an empty one are both rejected before any lookup is tried.
    if (connectionFactoryProvisionName == null || connectionFactoryProvisionName.isEmpty()) {
      log.error("Did not load ConnectionProvision due to empty connectionFactoryProvisionName property");
      throw new IllegalArgumentException("ConnectionProvision config must include nonempty connectionFactoryProvisionName");
    }

    // look up the ConnectionFactory provision by name
    ConnectionFactory connectionFactory;
    try {
      connectionFactory =
          (ConnectionFactory) ProvisionLoader.getProvision(connectionFactoryProvisionName).value();
    } catch (RuntimeException e) {
      log.error("Did not load ConnectionProvision due to nonempty but invalid connectionFactoryProvisionName property");
      throw new RuntimeException("No appropriate ConnectionFactory provision found under " + connectionFactoryProvisionName, e);
    }

    try {
      // Reads rabbitMqConnectionName and rabbitMqConnectionAddrs from these same properties, not
      // from the factory provision's.
      this.value = RabbitMqConnectionLoader.loadConnection(connectionFactory, properties);
    } catch (Exception e) {
      log.error("Did not load ConnectionProvision due to issue loading Connection from properties");
      throw new RuntimeException("Failed to load Connection", e);
    }
  }

  @Override
  protected void unloadValue(Log log) {
    try {
      this.value.close();
    } catch (Exception e) {
      log.error("Failed to close Connection (" + e.getMessage() + ")");
      throw new RuntimeException("Failed to close Connection", e);
    }
  }

}
