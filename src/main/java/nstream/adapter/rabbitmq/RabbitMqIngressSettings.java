/*
 * Holds the settings for a RabbitMQ ingress adapter in final fields set once by the constructor:
 * the provision names used to look up the connection and the consumer properties, optional
 * content-encoding and content-type overrides, a value molder and a relay schema. The getters
 * return these fields as they are. debug renders the instance as a chained-call expression, and
 * toString reuses it. A lazily built Form converts between the class and structured values, and a
 * shared default instance comes from the no-argument constructor.
 */
package nstream.adapter.rabbitmq;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Format;
import swim.codec.Output;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Tag;
import swim.structure.Value;

@Tag("rabbitMqIngressSettings")
public class RabbitMqIngressSettings implements AdapterSettings {

  private final String connectionProvisionName;

  private final String consumerPropertiesProvisionName;

  private final String contentEncodingOverride;

  private final String contentTypeOverride;

  private final Value valueMolder;

  private final Value relaySchema;

  public RabbitMqIngressSettings(String connectionProvisionName,
                                 String consumerPropertiesProvisionName,
                                 String contentEncodingOverride,
                                 String contentTypeOverride,
                                 Value valueMolder,
                                 Value relaySchema) {
    this.connectionProvisionName = connectionProvisionName;
    this.consumerPropertiesProvisionName = consumerPropertiesProvisionName;
    this.contentEncodingOverride = contentEncodingOverride;
    this.contentTypeOverride = contentTypeOverride;
    this.valueMolder = valueMolder;
    this.relaySchema = relaySchema;
  }

  /**
   * Fills the two provision names with fixed lookup keys and leaves both overrides, the molder and
   * the schema null, so readers of those four must handle null.
   */
  public RabbitMqIngressSettings() {
    this("rabbitMqConnection", "consumerProperties", null, null, null, null);
  }

  public String connectionProvisionName() {
    return connectionProvisionName;
  }

  public String consumerPropertiesProvisionName() {
    return consumerPropertiesProvisionName;
  }

  public String contentEncodingOverride() {
    return contentEncodingOverride;
  }

  public String contentTypeOverride() {
    return contentTypeOverride;
  }

  public Value valueMolder() {
    return valueMolder;
  }

  public Value relaySchema() {
    return relaySchema;
  }


  /**
   * Produces text such as
   * RabbitMqIngressSettings.of().connectionProvisionName("rabbitMqConnection")..., writing each
   * value through debug so strings appear quoted and null appears as null.
   */
  public <T> Output<T> debug(Output<T> output) {
    output = output.write("RabbitMqIngressSettings")
        .write('.')
        .write("of")
        .write('(')
        .write(')')
        .write('.')
        .write("connectionProvisionName")
        .write('(')
        .debug(this.connectionProvisionName)
        .write(')')
        .write('.')
        .write("consumerPropertiesProvisionName")
        .write('(')
        .debug(this.consumerPropertiesProvisionName)
        .write(')')
        .write('.')
        .write("contentEncodingOverride")
        .write('(')
        .debug(this.contentEncodingOverride)
        .write(')')
        .write('.')
        .write("contentTypeOverride")
        .write('(')
        .debug(this.contentTypeOverride)
        .write(')')
        .write('.')
        .write("relaySchema")
        .write('(')
        .debug(this.relaySchema)
        .write(')');
    return output;
  }

  @Override
  public String toString() {
    // Delegates to debug through Format.debug, so the string form follows any change to debug.
    return Format.debug(this);
  }

  @Kind
  private static Form<RabbitMqIngressSettings> form;

  /**
   * Built once when the class loads, and returned by defaultSettings as the same object on every
   * call.
   */
  private static final RabbitMqIngressSettings DEFAULT = new RabbitMqIngressSettings();

  /**
   * Creates the form from the class via Form.forClass on the first call and caches it in the
   * static field for later calls.
   */
  public static Form<RabbitMqIngressSettings> form() {
    if (form == null) {
      form = Form.forClass(RabbitMqIngressSettings.class);
    }
    return form;
  }

  public static RabbitMqIngressSettings defaultSettings() {
    return DEFAULT;
  }
}
