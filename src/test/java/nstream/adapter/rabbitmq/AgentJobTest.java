/*
 * Runs each adapter agent against a live broker. Provisions are loaded once per class, and a
 * router records every command as text in a queue that the tests poll. Each agent gets its own
 * AgentContext, so its didStart and every task it executes run in order on one daemon thread.
 * Anonymous subclasses push errors from didFail or relayDidFail into a second queue. An ingest or
 * receive test declares a fresh queue, names it in a provision, publishes bodies, then checks the
 * relayed commands and the reported failure, and finally restarts the agent and checks that it
 * still consumes.
 */
package nstream.adapter.rabbitmq;

import static nstream.adapter.rabbitmq.RabbitMqExample.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import nstream.adapter.common.RelayException;
import nstream.adapter.common.provision.PropertiesProvision;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import swim.api.agent.AbstractAgent;
import swim.api.agent.AgentContext;
import swim.api.ref.WarpRef;
import swim.json.Json;
import swim.structure.Value;

/**
 * Ingest, receive and publish on the broker, each agent started the way the host starts it.
 */
class AgentJobTest {

  /**
   * Opened once in loadConnection and shared by every test, which use it to declare and bind
   * queues, publish test bodies and read deliveries.
   */
  static Channel channel;
  /**
   * JUnit makes a new instance for each test method, so this queue and the failures queue start
   * empty in every test.
   */
  final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
  final BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
  /**
   * AgentContext.command hands every command to this router, which joins node, lane and body with
   * spaces; the tests compare whole strings such as "/ingested addMessage {"id":1}".
   */
  final WarpRef router = (nodeUri, laneUri, body) -> commands.add(nodeUri + " " + laneUri + " " + body);

  @BeforeAll
  static void loadConnection() throws Exception {
    // The factory reads its settings from JVM system properties, so the broker is chosen with -D
    // flags. It must be loaded first, because the connection provision looks the factory up by
    // name.
    ProvisionLoader.loadProvision("rabbitMqFactory", new ConnectionFactoryProvision(), System.getProperties());
    ProvisionLoader.loadProvision("rabbitMqConnection", new ConnectionProvision(),
        properties("connectionFactoryProvisionName", "rabbitMqFactory"));
    channel = ProvisionLoader.<Connection>getProvision("rabbitMqConnection").value().createChannel();
  }

  @AfterAll
  static void unloadConnection() {
    // Unloading closes the connection (ProvisionTest asserts this), and the shared channel goes
    // with it.
    ProvisionLoader.getProvision("rabbitMqConnection").unload();
  }

  /**
   * Declares a queue that outlives its consumers, names it in a consumer properties provision and
   * sends it the bodies.
   */
  static String queueWith(String provisionName, byte[]... bodies) throws Exception {
    // Declares a server-named queue that is not durable, is exclusive and is not auto-deleted.
    // Being exclusive, it can be used only over this connection, so the agents must consume over
    // the same rabbitMqConnection provision.
    final String queue = channel.queueDeclare("", false, true, false, null).getQueue();
    ProvisionLoader.loadProvision(provisionName, new PropertiesProvision(), properties("queue", queue));
    for (byte[] body : bodies) {
      // The default exchange routes by queue name. With null properties there is no content type
      // or encoding, so the agents depend on the overrides in their conf. Bodies published before
      // the agent subscribes wait in the queue.
      channel.basicPublish("", queue, null, body);
    }
    return queue;
  }

  static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static byte[] gzip(String text) throws Exception {
    final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
      out.write(bytes(text));
    }
    return zipped.toByteArray();
  }

  /**
   * Returns before the agent subscribes, because didStart only runs later on the context thread;
   * tests therefore poll with timeouts.
   */
  AgentContext start(String nodeUri, String props, AbstractAgent agent) {
    final AgentContext context = new AgentContext(nodeUri, Json.parse(props), router);
    context.start(agent);
    return context;
  }

  /**
   * Stops the agent, starts it again and waits for the tasks that its didStart executes; returns
   * the first failure reported, or null.
   */
  Throwable restart(AgentContext context, AbstractAgent agent) throws Exception {
    // stop and start only queue didStop and didStart on the single context thread, so they run in
    // that order.
    context.stop();
    context.start(agent);
    final CountDownLatch started = new CountDownLatch(1);
    // The outer task runs after didStart, behind any task didStart itself queued. The inner
    // execute then queues countDown behind those tasks, so the latch opens only once they have
    // run.
    context.execute(() -> context.execute(started::countDown));
    started.await(10, TimeUnit.SECONDS);
    // Does not block: null means nothing failed by the time the latch opened or the wait timed
    // out, since the result of await is ignored.
    return failures.poll();
  }

  @Test
  void ingestRelaysEachJsonMessageAndReportsOneThatIsNot() throws Exception {
    // The middle body is not JSON. Parsing under application/json fails for it alone, and the
    // bodies on either side must still be relayed.
    final String queue = queueWith("consumerProperties", bytes("{\"id\":1}"), bytes("not json"), bytes("{\"id\":2}"));
    final RabbitMqIngestingPatch agent = new RabbitMqIngestingPatch() {
      @Override
      public void didFail(Throwable error) {
        failures.add(error);
      }
    };
    final AgentContext context = start("/ingest", "{\"rabbitMqIngressConf\": {\"contentTypeOverride\": \"application/json\","
        + " \"relaySchema\": {\"nodeUri\": \"/ingested\", \"laneUri\": \"addMessage\"}}}", agent);
    assertEquals("/ingested addMessage {\"id\":1}", commands.poll(10, TimeUnit.SECONDS));
    assertEquals("/ingested addMessage {\"id\":2}", commands.poll(10, TimeUnit.SECONDS));
    // The relays of ids 1 and 2 arrive in publish order even though the middle message failed
    // between them. That failure reaches didFail with a DeferrableException as its cause, not as
    // the failure itself.
    assertInstanceOf(DeferrableException.class, failures.poll(10, TimeUnit.SECONDS).getCause());

    // After the restart, the agent must report nothing and must relay id 4, which is published
    // only now.
    assertNull(restart(context, agent));
    channel.basicPublish("", queue, null, bytes("{\"id\":4}"));
    assertEquals("/ingested addMessage {\"id\":4}", commands.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void ingestDecodesByValueMolderInPlaceOfOverride() throws Exception {
    // Uses its own provision name so that this queue does not replace the consumerProperties queue
    // of the other ingest test.
    queueWith("molderProperties", bytes("{\"id\":3}"));
    start("/molded", "{\"rabbitMqIngressConf\": {\"consumerPropertiesProvisionName\": \"molderProperties\","
        + " \"contentTypeOverride\": \"text/plain\", \"valueMolder\": \"application/json\","
        + " \"relaySchema\": {\"nodeUri\": \"/ingested\", \"laneUri\": \"addMessage\"}}}", new RabbitMqIngestingPatch());
    assertEquals("/ingested addMessage {\"id\":3}", commands.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void receiveUnzipsAndDecodesEachBodyAndReportsOneThatIsNotGzip() throws Exception {
    // With contentEncodingOverride gzip, the plain middle body fails when it is unzipped, while
    // ids 1 and 3 decode.
    final String queue = queueWith("receiverProperties", gzip("{\"id\":1}"), bytes("{\"id\":2}"), gzip("{\"id\":3}"));
    final RabbitMqExample.Receiver agent = new RabbitMqExample.Receiver() {
      @Override
      protected void relayDidFail(Throwable error) {
        failures.add(error);
      }

      @Override
      public void didFail(Throwable error) {
        failures.add(error);
      }
    };
    // The receiving agent reads its settings from the pulsarIngressConf prop. It has no relay
    // schema, because Receiver always sends to /received addMessage.
    final AgentContext context = start("/receive", "{\"pulsarIngressConf\": {\"consumerPropertiesProvisionName\": \"receiverProperties\","
        + " \"contentEncodingOverride\": \"gzip\", \"contentTypeOverride\": \"application/json\"}}", agent);
    assertEquals("/received addMessage {\"id\":1}", commands.poll(10, TimeUnit.SECONDS));
    assertEquals("/received addMessage {\"id\":3}", commands.poll(10, TimeUnit.SECONDS));
    final Throwable failure = failures.poll(10, TimeUnit.SECONDS);
    assertInstanceOf(RelayException.class, failure);
    // The relay failure does not ask to abort, which is why the consumer goes on to deliver id 3.
    // The commands and failures queues are separate, so the order in which they fill does not
    // matter.
    assertFalse(((RelayException) failure).shouldAbortRelay());

    assertNull(restart(context, agent));
    channel.basicPublish("", queue, null, gzip("{\"id\":4}"));
    assertEquals("/received addMessage {\"id\":4}", commands.poll(10, TimeUnit.SECONDS));
  }

  @Test
  void consumingAQueueThatIsNotThereReportsTheBrokersRefusal() throws Exception {
    ProvisionLoader.loadProvision("missingQueueProperties", new PropertiesProvision(), properties("queue", "no such queue"));
    // The same settings go under both prop keys, so each kind of agent finds the provision in its
    // own key.
    final String conf = "{\"consumerPropertiesProvisionName\": \"missingQueueProperties\"}";
    for (AbstractAgent agent : new AbstractAgent[] {new RabbitMqIngestingPatch() {
      @Override
      public void didFail(Throwable error) {
        failures.add(error);
      }
    }, new RabbitMqExample.Receiver() {
      @Override
      public void didFail(Throwable error) {
        failures.add(error);
      }
    }}) {
      start("/missing", "{\"rabbitMqIngressConf\": " + conf + ", \"pulsarIngressConf\": " + conf + "}", agent);
      final Throwable failure = failures.poll(10, TimeUnit.SECONDS);
      assertEquals("/missing: failed to assign channel", failure.getMessage());
      // The broker refuses a queue that was never declared, and the client raises that as an
      // IOException. The agent wraps it with its nodeUri in the message.
      assertInstanceOf(IOException.class, failure.getCause());
    }
  }

  @Test
  void publishPutsEachValueOnExchangeWithRoutingKey() throws Exception {
    // The no-argument declare gives a server-named, exclusive, auto-deleted queue. Binding it to
    // amq.direct with its own name as key lets the publisher reach it through that exchange.
    final String queue = channel.queueDeclare().getQueue();
    channel.queueBind(queue, "amq.direct", queue);
    ProvisionLoader.loadProvision("producerProperties", new PropertiesProvision(),
        properties("exchange", "amq.direct", "routingKey", queue));
    final RabbitMqExample.Publisher publisher = new RabbitMqExample.Publisher() {
      @Override
      public void didFail(Throwable error) {
        failures.add(error);
      }
    };
    final AgentContext context = start("/publish", "{}", publisher);
    // Publisher counts ready down through the callback it passes to assignChannelAndProducer.
    // Waiting on it keeps publish from running before the channel exists.
    publisher.ready.await(10, TimeUnit.SECONDS);
    assertNull(restart(context, publisher));
    publisher.publish(Value.of("{\"id\":1}"));

    GetResponse delivery = null;
    // Delivery is not immediate, so this polls up to 100 times, 50 ms apart (about five seconds),
    // acking each get. It sleeps after a hit too.
    for (int i = 0; i < 100 && delivery == null; i++) {
      delivery = channel.basicGet(queue, true);
      Thread.sleep(50);
    }
    assertNotNull(delivery);
    assertEquals("{\"id\":1}", new String(delivery.getBody(), StandardCharsets.UTF_8));
  }

  @Test
  void publishWithoutRoutingKeyFails() throws Exception {
    // This load replaces the producerProperties of the previous test in the shared registry.
    // Without a routingKey, publish throws on the caller's thread.
    ProvisionLoader.loadProvision("producerProperties", new PropertiesProvision(), properties("exchange", "amq.direct"));
    final RabbitMqExample.Publisher publisher = new RabbitMqExample.Publisher();
    start("/unrouted", "{}", publisher);
    publisher.ready.await(10, TimeUnit.SECONDS);
    assertEquals("/unrouted: routingKey() must be configured",
        assertThrows(UnsupportedOperationException.class, () -> publisher.publish(Value.of("x"))).getMessage());
  }

}
