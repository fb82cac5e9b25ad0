/*
 * Checks, with no broker connection, the rules that run before any agent does. Consumer loading
 * rejects properties that lack a queue with IllegalArgumentException, and rejects autoAck false as
 * unsupported. Producer static params refuse a basicProperties entry. Ingress settings parsed from
 * a partial record take the fields it gives and keep defaults for the rest, while an absent prop
 * yields the shared default settings object itself.
 */
package nstream.adapter.rabbitmq;

import static nstream.adapter.rabbitmq.RabbitMqExample.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import swim.json.Json;
import swim.structure.Value;

/**
 * The rules that the agents rest on, without a broker.
 */
class AdapterRuleTest {

  @Test
  void consumerPropertiesNeedQueueAndAutoAck() {
    assertThrows(IllegalArgumentException.class,
        () -> RabbitMqConsumerLoader.loadConsumer(null, properties("autoAck", "true"), null));
    assertThrows(UnsupportedOperationException.class,
        () -> RabbitMqConsumerLoader.loadConsumer(null, properties("queue", "q", "autoAck", "false"), null));
  }

  @Test
  void producerPropertiesRefuseBasicProperties() {
    assertThrows(UnsupportedOperationException.class,
        () -> RabbitMqProducerStaticParams.fromProperties(properties("exchange", "x", "basicProperties", "{}")));
  }

  @Test
  void ingressSettingsKeepDefaultsWhereThePropIsSilent() {
    final RabbitMqIngressSettings partial = RabbitMqAdapterUtils.ingressSettingsFromProp(
        Json.parse("{\"contentTypeOverride\": \"application/json\", \"relaySchema\": {\"nodeUri\": \"/n\"}}"));
    assertEquals("application/json", partial.contentTypeOverride());
    assertEquals(Json.parse("{\"nodeUri\": \"/n\"}"), partial.relaySchema());
    // The omitted provision names fall back to rabbitMqConnection and consumerProperties, the
    // names under which AgentJobTest loads its connection and its first queue.
    assertEquals("rabbitMqConnection", partial.connectionProvisionName());
    assertEquals("consumerProperties", partial.consumerPropertiesProvisionName());
    assertSame(RabbitMqIngressSettings.defaultSettings(), RabbitMqAdapterUtils.ingressSettingsFromProp(Value.absent()));
  }

}
