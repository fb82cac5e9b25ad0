/*
 * Wires the adapter agents together with the same AgentContext and ProvisionLoader that the tests
 * use, and AgentJobTest reuses its properties helper and its Receiver and Publisher classes. Both
 * consumer queues are bound to amq.fanout, where the publisher writes, so each line read is
 * delivered to both. It returns as a command from /ingest to /ingested and from /receive to
 * /received. A line that is not JSON fails to parse instead, and that failure goes to the agent's
 * didFail.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nstream.adapter.common.provision.PropertiesProvision;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.api.agent.AgentContext;
import swim.api.ref.WarpRef;
import swim.json.Json;
import swim.structure.Value;

/**
 * Does the agent server's part, and no more: loads the provisions, declares two queues bound to
 * amq.fanout, starts an ingesting, a receiving and a publishing agent, then publishes each line of
 * standard input as it is. Every command that an agent sends is printed.
 */
public final class RabbitMqExample {

  private RabbitMqExample() {
    // noop
  }

  public static void main(String[] args) throws Exception {
    // The factory takes host, port and credentials from -D system properties, and it must be
    // registered before the connection provision that names it.
    ProvisionLoader.loadProvision("rabbitMqFactory", new ConnectionFactoryProvision(), System.getProperties());
    ProvisionLoader.loadProvision("rabbitMqConnection", new ConnectionProvision(),
        properties("connectionFactoryProvisionName", "rabbitMqFactory", "rabbitMqConnectionName", "rabbitmq-example"));
    final Channel channel = ProvisionLoader.<Connection>getProvision("rabbitMqConnection").value().createChannel();
    for (String name : new String[] {"consumerProperties", "receiverProperties"}) {
      // Server-named, exclusive and auto-deleted, so the queues belong to this connection and are
      // removed when it closes.
      final String queue = channel.queueDeclare().getQueue();
      // A fanout exchange ignores routing keys, so the empty key still delivers every publish to
      // both queues.
      channel.queueBind(queue, "amq.fanout", "");
      ProvisionLoader.loadProvision(name, new PropertiesProvision(), properties("queue", queue));
    }
    ProvisionLoader.loadProvision("producerProperties", new PropertiesProvision(),
        properties("exchange", "amq.fanout", "routingKey", ""));

    final WarpRef router = (nodeUri, laneUri, body) -> System.out.println("command " + nodeUri + " " + laneUri + " " + body);
    new AgentContext("/ingest", Json.parse("{\"rabbitMqIngressConf\": {\"contentTypeOverride\": \"application/json\","
        + " \"relaySchema\": {\"nodeUri\": \"/ingested\", \"laneUri\": \"addMessage\"}}}"), router)
        .start(new RabbitMqIngestingPatch());
    new AgentContext("/receive", Json.parse("{\"pulsarIngressConf\": {\"consumerPropertiesProvisionName\": \"receiverProperties\","
        + " \"contentTypeOverride\": \"application/json\"}}"), router)
        .start(new Receiver());
    final Publisher publisher = new Publisher();
    // The Publisher reads its provisions by fixed names in stagePublication, so it needs no props.
    new AgentContext("/publish", Value.absent(), router).start(publisher);
    // Keeps the first line from being published before the channel and producer are assigned. The
    // wait's result is ignored, so after ten seconds reading starts anyway.
    publisher.ready.await(10, TimeUnit.SECONDS);

    final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Reads until end of input; each line is published as a text Value.
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      publisher.publish(Value.of(line));
    }
    // Gives the agents time to relay the last deliveries before unload closes the connection.
    // Their threads are daemons and do not keep the JVM alive.
    Thread.sleep(1000);
    ProvisionLoader.getProvision("rabbitMqConnection").unload();
  }

  /**
   * Takes alternating keys and values, so the argument count must be even; an odd count fails with
   * ArrayIndexOutOfBoundsException on the last key. For example, properties("queue", "q") holds
   * queue=q.
   */
  static Properties properties(String... keysAndValues) {
    final Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  static class Receiver extends RabbitMqReceivingPatch {

    @Override
    protected void relayStructuredBody(WarpRef swim, Value bodyStructure) {
      // Sends every decoded body to /received addMessage, whatever the agent's props say.
      swim.command("/received", "addMessage", bodyStructure);
    }

  }

  static class Publisher extends RabbitMqPublishingPatch {

    /**
     * Counted down once, by the callback given to assignChannelAndProducer.
     */
    final CountDownLatch ready = new CountDownLatch(1);

    @Override
    protected void stagePublication() {
      // Both provisions must be registered before the agent starts, or getProvision throws
      // IllegalArgumentException on the context thread.
      assignConnection(ProvisionLoader.<Connection>getProvision("rabbitMqConnection").value());
      assignChannelAndProducer(ProvisionLoader.<Properties>getProvision("producerProperties").value(), ready::countDown);
    }

    @Override
    protected byte[] assemblePublishableBody(Value structure) {
      // Publishes the text itself as UTF-8. For example, Value.of("{\"id\":1}") becomes the 8
      // bytes {"id":1}, which AgentJobTest reads back unchanged.
      return structure.stringValue().getBytes(StandardCharsets.UTF_8);
    }

  }

}
