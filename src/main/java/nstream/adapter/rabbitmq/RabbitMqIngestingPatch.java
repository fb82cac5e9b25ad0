/*
 * Concrete ingesting agent that turns each delivered body into a Swim Value, using the configured
 * value assembler or the content type override. It then relays that Value through the settings'
 * relay schema. An assembly failure is logged and rethrown as a DeferrableException carrying the
 * message metadata, and the relay runs only after assembly succeeds.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Connection;

import java.util.Properties;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

public class RabbitMqIngestingPatch extends RabbitMqIngestingAgent {

  protected ValueAssembler<?> valueAssembler;

  protected void ingest(RabbitMqIngestingAgent.Response unstructured) throws DeferrableException {
    Value v;
    try {
      v = assembleResponse(unstructured.body);
    } catch (Exception e) {
      // error during assembly
      error("Failed to assemble message: " + e.getMessage());
      throw new DeferrableException(nodeUri() + ": failed to assemble message with properties consumerTag=" + unstructured.consumerTag + ", envelope=" + unstructured.envelope + ", basicProperties=" + unstructured.properties, e);
    }
    // transform relay v
    ingestStructure(v);
  }

  protected Value assembleResponse(byte[] unstructured) throws AssemblyException {
    return RabbitMqAdapterUtils.assembleConsumerMessage(
        unstructured, valueAssembler, ingressSettings.contentTypeOverride()
    );
  }

  protected void ingestStructure(Value messageStructure) throws DeferrableException {
    AdapterUtils.ingressDslRelay(ingressSettings.relaySchema(), agentContext(), messageStructure);
  }

  @Override
  protected void stageReception() {
    loadSettings("rabbitMqIngressConf");
    // Created before the consumer is registered below, because deliveries call assembleResponse,
    // which reads this field.
    this.valueAssembler = ValueAssembler.create(this.ingressSettings.valueMolder());
    this.assignConnection(
        (Connection) ProvisionLoader.getProvision(ingressSettings.connectionProvisionName()).value()
    );
    this.assignChannelAndConsumer(
        (Properties) ProvisionLoader.getProvision(ingressSettings.consumerPropertiesProvisionName()).value(),
        () -> info(nodeUri() + ": successfully staged consumer")
    );
  }

}
