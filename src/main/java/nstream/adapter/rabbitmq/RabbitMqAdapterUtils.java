/*
 * Static helpers that turn a configuration Value into ingress settings and turn a delivered
 * message body into a Swim Value.
 */
package nstream.adapter.rabbitmq;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ContentAssembler;
import nstream.adapter.common.ingress.ValueAssembler;

import swim.structure.Value;

public final class RabbitMqAdapterUtils {

  private RabbitMqAdapterUtils() {
    // noop
  }

  public static RabbitMqIngressSettings ingressSettingsFromProp(Value prop) {
    // The cast yields null when prop does not fit the settings form, and then the default settings
    // are used.
    RabbitMqIngressSettings settings = RabbitMqIngressSettings.form().cast(prop);
    return settings == null ? RabbitMqIngressSettings.defaultSettings() : settings;
  }

  public static Value assembleConsumerMessage(byte[] msg,
                                              ValueAssembler<?> assembler,
                                              String valueContentType)
      throws AssemblyException {
    // With no assembler, the content type decides how the bytes are parsed. A ContentAssembler
    // goes through the shared content path, and any other assembler handles the raw bytes itself.
    return assembler == null ? AdapterUtils.assembleContent(msg, valueContentType) :
        assembler instanceof ContentAssembler ? AdapterUtils.assembleContent(msg, (ContentAssembler) assembler) : assembler.assemble(msg);
  }

}
