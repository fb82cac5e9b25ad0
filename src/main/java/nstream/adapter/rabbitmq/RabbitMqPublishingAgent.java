/*
 * Base agent that publishes RabbitMqPublishable messages on one RabbitMQ channel. A subclass
 * assigns a Connection and then calls assignChannelAndProducer, whose channel and producer
 * parameters exist only once the task it hands to execute has run. publish needs that channel,
 * while exchangeName, routingKey and mandatory read the parameters. didStart calls the
 * stagePublication hook, and didStop closes and clears the channel so staging can run again.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import nstream.adapter.common.AdapterSettings;
import nstream.adapter.common.egress.PublisherAgent;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

public abstract class RabbitMqPublishingAgent extends PublisherAgent<AdapterSettings, RabbitMqPublishable> {

  protected Connection rabbitMqConnection;
  protected volatile Channel rabbitMqChannel;
  protected volatile RabbitMqProducerStaticParams rabbitMqProducerStaticParams;

  protected AdapterSettings parseEgressSettings(Value prop) {
    return null; // no settings yet TODO
  }

  protected void assignConnection(Connection rabbitMqConnection) {
    this.rabbitMqConnection = rabbitMqConnection;
  }

  protected void assignChannelAndProducer(Properties properties, Runnable onSuccess) {
    // These preconditions are checked at call time, before the task is handed to execute.
    if (rabbitMqConnection == null) {
      throw new RuntimeException(nodeUri() + ": can't assign channel with unassigned connection");
    }
    if (rabbitMqChannel != null) {
      throw new RuntimeException(nodeUri() + ": channel already assigned");
    }
    // channel creation and producer setup run as an executed task
    execute( () -> {
      try {
        rabbitMqChannel = rabbitMqConnection.createChannel();
        // Set after the channel exists, so both are in place before onSuccess. If createChannel
        // fails, neither is set and onSuccess is skipped.
        rabbitMqProducerStaticParams = RabbitMqProducerStaticParams.fromProperties(properties);
      } catch (IOException e) {
        throw new RuntimeException(nodeUri() + ": failed to assign channel", e);
      }
      onSuccess.run();
    });
  }

  protected String exchangeName() {
    // Throws rather than defaulting, so a missing exchange property surfaces as soon as a
    // publishable is assembled.
    if (rabbitMqProducerStaticParams != null && rabbitMqProducerStaticParams.exchange().isPresent()) {
      return rabbitMqProducerStaticParams.exchange().get();
    } else {
      throw new UnsupportedOperationException(nodeUri() + ": exchangeName() must be configured");
    }
  }

  protected String routingKey() {
    if (rabbitMqProducerStaticParams != null && rabbitMqProducerStaticParams.routingKey().isPresent()) {
      return rabbitMqProducerStaticParams.routingKey().get();
    } else {
      throw new UnsupportedOperationException(nodeUri() + ": routingKey() must be configured");
    }
  }

  protected boolean mandatory() {
    // Unlike exchangeName and routingKey, missing parameters yield false here rather than an
    // exception.
    return rabbitMqProducerStaticParams != null && rabbitMqProducerStaticParams.mandatory();
  }

  protected AMQP.BasicProperties basicProperties() {
    return null;
  }

  @Override
  protected void publish(RabbitMqPublishable publishable) throws DeferrableException {
    // A publish that arrives before the staging task has run fails here with a RuntimeException,
    // not a DeferrableException.
    if (rabbitMqChannel == null) {
      throw new RuntimeException(nodeUri() + ": can't publish before assigning channel");
    }
    try {
      // Uses the routing fields carried by the publishable itself, not the static parameters
      // directly.
      rabbitMqChannel.basicPublish(
          publishable.exchange(), publishable.routingKey(), publishable.mandatory(),
          publishable.basicProperties(), publishable.body()
      );
    } catch (Exception e) {
      // The body is decoded as UTF-8 only to build the error text.
      throw new DeferrableException(nodeUri() + ": failed to publish " + new String(publishable.body(), StandardCharsets.UTF_8), e);
    }
  }

  protected void stagePublication() {
    // no-op
  }

  @Override
  public void didStart() {
    info(nodeUri() + ": didStart");
    // stagePublication is a no-op here; overriding it is where a subclass assigns its connection
    // and channel.
    stagePublication();
  }

  @Override
  public void didStop() {
    // Closes the channel so that a restart can assign a new one.
    if (rabbitMqChannel != null) {
      // Close failures are ignored so that the field is always reset afterwards.
      try {
        rabbitMqChannel.close();
      } catch (IOException | TimeoutException | AlreadyClosedException ignore) {
        // noop
      }
      rabbitMqChannel = null;
    }
  }

}
