/*
 * Receives raw byte messages from a RabbitMQ channel and relays each one into the agent's context.
 * A subclass assigns a connection first, then calls assignChannelAndConsumer, which creates a
 * channel inside a duty and registers a consumer. Each delivery the consumer gets runs
 * relayMessageDuty as a separate duty. The channel and consumer tag are volatile because duty code
 * writes them and lifecycle callbacks clear them.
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

import nstream.adapter.common.DutyException;
import nstream.adapter.common.RelayException;
import nstream.adapter.common.ingress.ReceivingAgent;

public abstract class RabbitMqReceivingAgent extends ReceivingAgent<byte[]> {

  protected Connection rabbitMqConnection;
  protected volatile Channel rabbitMqChannel;
  protected volatile String rabbitMqConsumerTag;

  protected void assignConnection(Connection rabbitMqConnection) {
    this.rabbitMqConnection = rabbitMqConnection;
  }

  /**
   * Both checks throw before any duty is scheduled, so a second call without an intervening stop
   * fails at once. onSuccess runs only after the consumer is registered.
   */
  protected void assignChannelAndConsumer(Properties properties, Runnable onSuccess) {
    if (rabbitMqConnection == null) {
      throw new RuntimeException(nodeUri() + ": can't assign channel with unassigned connection");
    }
    if (this.rabbitMqChannel != null) {
      throw new RuntimeException(nodeUri() + ": channel already assigned");
    }
    performDuty(() -> {
      try {
        // If createChannel throws, the field stays null, so no release is needed before
        // rethrowing.
        this.rabbitMqChannel = this.rabbitMqConnection.createChannel();
      } catch (IOException e) {
        throw new DutyException(nodeUri() + ": failed to assign channel", e, true);
      }
      try {
        this.rabbitMqConsumerTag = RabbitMqConsumerLoader.loadConsumer(this.rabbitMqChannel, properties, new DefaultConsumer(this.rabbitMqChannel) {
          @Override
          public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
              {
            // The body array is handed over unchanged, and every delivery becomes its own duty.
            performDuty(() -> relayMessageDuty(body));
          }
        });
        onSuccess.run();
      } catch (IOException | RuntimeException e) {
        // Closing the channel here keeps a later assignChannelAndConsumer from failing with
        // "channel already assigned".
        releaseChannel();
        throw new DutyException(nodeUri() + ": failed to assign channel", e, true);
      }
    });
  }

  /**
   * relayDidFail sees every failure before it is wrapped. A RelayException supplies its own abort
   * flag, and any other throwable is wrapped with abort set to true.
   */
  protected void relayMessageDuty(byte[] msg) throws DutyException {
    try {
      relayReceiptToSwim(agentContext(), msg);
    } catch (Throwable e) {
      relayDidFail(e);
      if (e instanceof RelayException) {
        throw new DutyException("Relay error", e, ((RelayException) e).shouldAbortRelay());
      } else {
        throw new DutyException("Relay error", e, true);
      }
    }
  }

  @Override
  public void didStart() {
    // prepareForReception runs on every start; didStop clears the channel, so a restart can assign
    // a new one.
    System.out.println(nodeUri() + ": didStart");
    prepareForReception();
  }

  @Override
  public void didStop() {
    // This lets the next didStart create a fresh channel.
    releaseChannel();
  }

  /**
   * Forgets the consumer tag and closes the channel, which also ends the consumer, ignoring close
   * failures.
   */
  private void releaseChannel() {
    this.rabbitMqConsumerTag = null;
    if (this.rabbitMqChannel != null) {
      try {
        this.rabbitMqChannel.close();
      } catch (IOException | TimeoutException | AlreadyClosedException ignored) {} // ignore on clean
      // The field is cleared even when close threw an ignored exception.
      this.rabbitMqChannel = null;
    }
  }

}
