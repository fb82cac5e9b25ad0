package nstream.adapter.rabbitmq;

import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

/**
 * Builds each publishable from the configured exchange, routing key and mandatory flag plus an
 * assembled body.
 */
public class RabbitMqPublishingPatch extends RabbitMqPublishingAgent {

  protected RabbitMqPublishable assemblePublishable(Value structure) {
    // Throws UnsupportedOperationException unless exchange and routingKey were configured.
    return new RabbitMqPublishable(
        exchangeName(),
        routingKey(),
        mandatory(),
        basicProperties(),
        assemblePublishableBody(structure)
    );
  }

  protected void publish(Value structure) throws DeferrableException {
    publish(assemblePublishable(structure));
  }

  /***
   * @param structure - Swim structure from which to assemble body
   * @return the message body; null by default
   */
  protected byte[] assemblePublishableBody(Value structure) {
    // Subclasses must override this to send anything, since the default null body fails in
    // publish.
    return null;
  }

}
