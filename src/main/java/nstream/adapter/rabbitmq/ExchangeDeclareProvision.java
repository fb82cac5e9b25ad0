/*
 * Deprecated provision whose value is always null and whose unload does nothing.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Connection;

import java.util.Properties;

import nstream.adapter.common.provision.Provision;
import nstream.adapter.common.provision.ProvisionLoader;

@Deprecated
public class ExchangeDeclareProvision implements Provision<Void> {

  @Override
  public Void value() {
    return null;
  }

  /**
   * The lookup result is cast, so a provision value that is not a Connection makes load throw
   * ClassCastException.
   */
  @Override
  public void load(Properties properties) {
    // only looks up the connection; no exchange is declared
    final Connection connection = (Connection) ProvisionLoader.getProvision(properties.getProperty("connectionProvisionName")).value();
  }

  @Override
  public void unload() {

  }

}
