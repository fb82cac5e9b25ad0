/*
 * Completes reception by reading settings from the "pulsarIngressConf" prop. Those settings name
 * the provisions that supply the connection and the consumer properties. Each received byte array
 * is decoded, using the optional content-encoding and content-type overrides, into a Value that is
 * passed to relayStructuredBody. A subclass only has to implement relayStructuredBody.
 */
package nstream.adapter.rabbitmq;

import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.RelayException;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.api.ref.WarpRef;
import swim.structure.Value;

public abstract class RabbitMqReceivingPatch extends RabbitMqReceivingAgent {

  /**
   * These settings are reloaded on every prepareForReception, so each start reads the prop again.
   */
  protected RabbitMqIngressSettings settings;

  protected void loadPulsarIngressConf() {
    settings = RabbitMqAdapterUtils.ingressSettingsFromProp(getProp("pulsarIngressConf"));
  }

  @Override
  public void prepareForReception() {
    loadPulsarIngressConf();
    // The connection must be assigned first, because assignChannelAndConsumer throws while it is
    // unassigned.
    assignConnection(ProvisionLoader.<Connection>getProvision(settings.connectionProvisionName()).value());
    assignChannelAndConsumer(
        ProvisionLoader.<Properties>getProvision(settings.consumerPropertiesProvisionName()).value(),
        () -> info(nodeUri() + ": successfully prepared for reception"));
  }

  /**
   * @param swim destination of the structured message
   * @param bodyStructure structured message body
   */
  protected abstract void relayStructuredBody(WarpRef swim, Value bodyStructure);

  @Override
  public void relayReceiptToSwim(WarpRef swim, byte[] receipt) throws RelayException {
    try {
      // The encoding is undone first and the content type parsed second.
      InputStream bodyStream = AdapterUtils.messageBodyStream(receipt, settings.contentEncodingOverride());
      Value bodyStructure =  AdapterUtils.messageBodyStructure(bodyStream, settings.contentTypeOverride());
      relayStructuredBody(swim, bodyStructure);
    } catch (IOException e) {
      // Decoding failures are reported with false as the abort flag.
      throw new RelayException(nodeUri() + ": failed to ", e, false);
    }
  }
}
