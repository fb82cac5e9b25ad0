/*
 * Carries the five arguments of one AMQP basic publish, set once in the constructor and read back
 * through accessors named after the fields. Nothing is checked or copied: null values are kept as
 * given, and body() returns the same array the constructor received, so changing that array
 * afterward changes what this object holds.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;

/**
 * One message to publish: where it goes, whether it must be routed, its properties and its body.
 */
public final class RabbitMqPublishable {

  private final String exchange;
  private final String routingKey;
  private final boolean mandatory;
  private final AMQP.BasicProperties basicProperties;
  private final byte[] body;

  public RabbitMqPublishable(String exchange, String routingKey, boolean mandatory,
                             AMQP.BasicProperties basicProperties, byte[] body) {
    this.exchange = exchange;
    this.routingKey = routingKey;
    this.mandatory = mandatory;
    this.basicProperties = basicProperties;
    this.body = body;
  }

  public String exchange() {
    return this.exchange;
  }

  public String routingKey() {
    return this.routingKey;
  }

  public boolean mandatory() {
    return this.mandatory;
  }

  public AMQP.BasicProperties basicProperties() {
    return this.basicProperties;
  }

  public byte[] body() {
    return this.body;
  }

}
