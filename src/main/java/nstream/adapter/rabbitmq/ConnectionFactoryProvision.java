/*
 * Supplies a RabbitMQ ConnectionFactory, configured from the provision's properties on load and
 * dropped on unload, so that connection provisions can look it up by name and open connections
 * from it. Load failures are logged and rethrown with their cause.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.ConnectionFactory;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import swim.util.Log;

public class ConnectionFactoryProvision extends AbstractProvision<ConnectionFactory> {

  @Override
  protected void loadValue(Log log, Properties properties) {
    try {
      this.value = new ConnectionFactory().load(properties);
    } catch (Exception e) {
      log.error("Did not load ConnectionFactoryProvision due to issue loading ConnectionFactory from properties");
      throw new RuntimeException("Failed to load ConnectionFactory properties", e);
    }
  }

  @Override
  protected void unloadValue(Log log) {
    this.value = null;
  }

}
