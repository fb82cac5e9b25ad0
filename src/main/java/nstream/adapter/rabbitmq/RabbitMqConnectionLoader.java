/*
 * Opens a Connection from a ConnectionFactory. It picks one of the factory's four newConnection
 * overloads according to whether the properties give a connection name and a comma-separated
 * address list.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

public final class RabbitMqConnectionLoader {

  private RabbitMqConnectionLoader() {
    // noop
  }

  private static List<Address> parseAddrs(String rawAddrs) {
    if (rawAddrs == null) {
      return null;
    } else {
      // Entries are not trimmed. For example, "h1:5672,h2" yields two addresses, and an entry that
      // fails to parse is skipped.
      String[] split = rawAddrs.split(",");
      List<Address> result = new ArrayList<>(split.length);
      for (String rawAddr : split) {
        try {
          result.add(Address.parseAddress(rawAddr));
        } catch (Exception ignore) {
          // noop
        }
      }
      // A list with no valid entries returns null, so the factory falls back to its own configured
      // host.
      return result.size() < 1 ? null : result;
    }
  }

  public static Connection loadConnection(final ConnectionFactory factory,
                                          final Properties props)
      throws IOException, TimeoutException {
    // An absent name and an empty one both mean an unnamed connection.
    final String connectionName = props.getProperty("rabbitMqConnectionName", "");
    final List<Address> addrs = parseAddrs(props.getProperty("rabbitMqConnectionAddrs"));
    return connectionName.isEmpty() ?
        (addrs == null ? factory.newConnection() : factory.newConnection(addrs)) :
        (addrs == null ? factory.newConnection(connectionName) : factory.newConnection(addrs, connectionName));
  }

}
