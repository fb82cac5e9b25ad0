/*
 * Immutable publish parameters (exchange, routing key, mandatory flag and basic properties), built
 * either through the public Builder or from Properties. An absent exchange or routing key is kept
 * as null and exposed as an empty Optional, so each caller decides what a missing value means.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;

import java.util.Optional;
import java.util.Properties;

public final class RabbitMqProducerStaticParams {

  private final String exchange;
  private final String routingKey;
  private final boolean mandatory;
  private final AMQP.BasicProperties basicProperties;

  /**
   * Copies the builder's fields, so later builder calls do not change an instance that is already
   * built.
   */
  private RabbitMqProducerStaticParams(Builder builder) {
    this.exchange = builder.exchange;
    this.routingKey = builder.routingKey;
    this.mandatory = builder.mandatory;
    this.basicProperties = builder.basicProperties;
  }

  public Optional<String> exchange() {
    return this.exchange == null ? Optional.empty() : Optional.of(this.exchange);
  }

  public Optional<String> routingKey() {
    return this.routingKey == null ? Optional.empty() : Optional.of(this.routingKey);
  }

  public boolean mandatory() {
    return this.mandatory;
  }

  public AMQP.BasicProperties basicProperties() {
    return this.basicProperties;
  }

  public static RabbitMqProducerStaticParams fromProperties(Properties properties) {
    return Builder.fromProperties(properties).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String exchange = null;
    private String routingKey = null;
    /**
     * Defaults are no exchange, no routing key, mandatory false and no basic properties.
     */
    private boolean mandatory = false;
    private AMQP.BasicProperties basicProperties = null;
    private Builder() {

    }

    public Builder withExchange(String exchange) {
      this.exchange = exchange;
      return this;
    }

    public Builder withRoutingKey(String routingKey) {
      this.routingKey = routingKey;
      return this;
    }

    public Builder withMandatory(boolean mandatory) {
      this.mandatory = mandatory;
      return this;
    }

    public Builder withBasicProperties(AMQP.BasicProperties basicProperties) {
      this.basicProperties = basicProperties;
      return this;
    }

    private static Builder fromProperties(Properties props) {
      final Builder builder = new Builder();
      // Null properties give a builder holding all the defaults rather than an error.
      if (props == null) {
        return builder;
      }
      // For example, exchange=x and mandatory=TRUE give exchange Optional.of("x"), an empty
      // routing key and mandatory true, because parseBoolean ignores case. An absent
      // basicProperties key becomes "", which maps to null.
      return builder
          .withExchange(props.getProperty("exchange", null))
          .withRoutingKey(props.getProperty("routingKey", null))
          .withMandatory(Boolean.parseBoolean(props.getProperty("mandatory", "false")))
          .withBasicProperties(parseBasicProperties(props.getProperty("basicProperties", "")));
    }

    private static AMQP.BasicProperties parseBasicProperties(String raw) {
      if (!raw.isEmpty()) {
        throw new UnsupportedOperationException("not yet implemented");
      }
      return null;
    }

    public RabbitMqProducerStaticParams build() {
      return new RabbitMqProducerStaticParams(this);
    }
  }

}
