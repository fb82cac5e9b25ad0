/*
 * Starts a RabbitMQ consumer on a channel from a Properties set. A private builder reads queue,
 * autoAck, consumerTag and exclusive, then registers the given callbacks with basicConsume and
 * returns the consumer tag the broker reports.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public final class RabbitMqConsumerLoader {

  private RabbitMqConsumerLoader() {
    // noop
  }

  public static String loadConsumer(final Channel channel,
                                    final Properties properties,
                                    Consumer callbacks) throws IOException {
    return Builder.fromProperties(properties).build(channel, callbacks);
  }

  private static final class Builder {

    private final String queue;
    private boolean autoAck;
    /**
     * Empty by default, which lets the broker generate the tag that build returns.
     */
    private String consumerTag;
    /**
     * No property sets this, so fromProperties always passes null arguments.
     */
    private Map<String, Object> arguments;
    private boolean exclusive;

    private Builder(final String queue) {
      this.queue = queue;
      this.autoAck = true;
      this.consumerTag = "";
      this.arguments = null;
      this.exclusive = false;
    }

    private Builder withAutoAck(boolean autoAck) {
      if (!autoAck) {
        throw new UnsupportedOperationException("not yet implemented");
      }
      this.autoAck = autoAck;
      return this;
    }

    private Builder withConsumerTag(String consumerTag) {
      this.consumerTag = consumerTag;
      return this;
    }

    private Builder withArguments(Map<String, Object> arguments) {
      this.arguments = arguments;
      return this;
    }

    private Builder withExclusive(boolean exclusive) {
      this.exclusive = exclusive;
      return this;
    }

    private String build(final Channel channel, final Consumer callbacks) throws IOException {
      // The fourth argument, noLocal, is fixed to false. basicConsume returns the tag in use,
      // which is a generated one when consumerTag is empty.
      return channel.basicConsume(queue, autoAck, consumerTag, false, exclusive, arguments, callbacks);
    }

    private static Builder fromProperties(Properties props) {
      final String queue = props.getProperty("queue", "");
      // An absent queue and an empty one are both rejected before any channel call is made.
      if (queue.isEmpty()) {
        throw new IllegalArgumentException("Property 'queue' must be defined");
      }
      // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false. For
      // example, exclusive=yes gives a non-exclusive consumer.
      return new Builder(queue)
          .withAutoAck(Boolean.parseBoolean(props.getProperty("autoAck", "true")))
          .withConsumerTag(props.getProperty("consumerTag", ""))
          .withExclusive(Boolean.parseBoolean(props.getProperty("exclusive", "false")));
    }
  }

}
