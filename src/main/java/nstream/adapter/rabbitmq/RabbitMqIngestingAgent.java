/*
 * Base agent that feeds RabbitMQ messages into the ingest pipeline. stageReception loads settings,
 * takes a provisioned Connection, and hands the provisioned consumer properties to
 * assignChannelAndConsumer. That method opens one channel and registers a consumer whose
 * deliveries are wrapped as Response objects and passed to ingestOrContinue. Staging, the delivery
 * callback, cancel and didStop all share the channel and consumer tag. cancel resets both to null,
 * so staging can run again after didStop.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import nstream.adapter.common.ingress.IngestorMetricsAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;

public abstract class RabbitMqIngestingAgent
    extends IngestorMetricsAgent<RabbitMqIngressSettings, RabbitMqIngestingAgent.Response> {

  protected Connection rabbitMqConnection;
  /**
   * Non-null from a successful createChannel until cancel clears it.
   */
  protected volatile Channel rabbitMqChannel;
  protected volatile String rabbitMqConsumerTag;

  protected void assignConnection(Connection rabbitMqConnection) {
    this.rabbitMqConnection = rabbitMqConnection;
  }

  protected void assignChannelAndConsumer(Properties properties, Runnable onSuccess) {
    // assignConnection must run first, and a second call without an intervening cancel is refused.
    if (rabbitMqConnection == null) {
      throw new RuntimeException(nodeUri() + ": can't assign channel with unassigned connection");
    }
    if (rabbitMqChannel != null) {
      throw new RuntimeException(nodeUri() + ": channel already assigned");
    }
    try {
      rabbitMqChannel = rabbitMqConnection.createChannel();
    } catch (IOException e) {
      throw new RuntimeException(nodeUri() + ": failed to assign channel", e);
    }
    // begin consumption
    try {
      // Each delivery keeps its tag, envelope and properties alongside the body, so a later
      // failure can report which message caused it.
      rabbitMqConsumerTag =
          RabbitMqConsumerLoader.loadConsumer(rabbitMqChannel, properties, new DefaultConsumer(rabbitMqChannel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties basicProperties, byte[] msg) {
              ingestOrContinue(new Response(msg, consumerTag, envelope, basicProperties));
            }
          });
      // consumer successfully pointed at channel.
      onSuccess.run();
    } catch (IOException | RuntimeException e) {
      // Closes the channel just created and clears both fields, so a later attempt starts fresh;
      // the failure is still rethrown.
      cancel();
      throw new RuntimeException(nodeUri() + ": failed to assign channel", e);
    }
  }

  /**
   * Forgets the consumer tag and closes the channel, ignoring close failures.
   */
  protected void cancel() {
    rabbitMqConsumerTag = null; // todo: properly cancel with tag
    try {
      // cancel assumes a non-null channel, which is why didStop checks first. Close failures are
      // swallowed so that the reference is always cleared afterwards.
      rabbitMqChannel.close();
    } catch (IOException | TimeoutException | AlreadyClosedException ignore) {
      // noop
    }
    rabbitMqChannel = null;
  }

  @Override
  public void didStop() {
    // Releases the channel, and with it the consumer, so that a restart can assign a new one.
    if (rabbitMqChannel != null) {
      cancel();
    }
  }

  @Override
  protected void didFailIngest(Response unstructured, Exception e) {
    // Reports the failing message's consumer tag, envelope and properties, but not its body,
    // together with the cause.
    didFail(new RuntimeException(
        nodeUri() + ": message triggered fatal exception; stopping consumer. Message info: consumerTag="
            + unstructured.consumerTag + ", envelope=" + unstructured.envelope + ", basicProperties=" + unstructured.properties
    , e));
  }

  @Override
  protected RabbitMqIngressSettings parseIngressSettings(Value prop) {
    return RabbitMqAdapterUtils.ingressSettingsFromProp(prop);
  }

  /**
   * Loads the ingress settings, assigns the provisioned connection and starts consuming
   * with the provisioned consumer properties.
   */
  protected void stageReception() {
    // Settings load first because both provision names below are read from ingressSettings.
    loadSettings("rabbitMqIngressConf");
    this.assignConnection(
        (Connection) ProvisionLoader.getProvision(ingressSettings.connectionProvisionName()).value()
    );
    // Consumption begins inside this call, so anything that deliveries depend on must be ready
    // before it runs.
    this.assignChannelAndConsumer(
        (Properties) ProvisionLoader.getProvision(ingressSettings.consumerPropertiesProvisionName()).value(),
        () -> info(nodeUri() + ": successfully staged consumer")
    );
  }

  /**
   * Contains the data passed to DefaultConsumer#handleDelivery.
   */
  public static class Response {
    /**
     * Stored as given; the constructor does not copy it.
     */
    public final byte[] body;
    public final String consumerTag;
    public final Envelope envelope;
    public final AMQP.BasicProperties properties;

    public Response(byte[] body, String consumerTag, Envelope envelope, AMQP.BasicProperties properties) {
      this.body = body;
      this.consumerTag = consumerTag;
      this.envelope = envelope;
      this.properties = properties;
    }
  }

}
