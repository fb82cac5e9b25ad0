// Stand-in for the common adapter library's AdapterUtils: decoding message bodies and relaying them.
package nstream.adapter.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ContentAssembler;
import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AgentContext;
import swim.json.Json;
import swim.structure.Value;

public final class AdapterUtils {

  private AdapterUtils() {
    // noop
  }

  /**
   * Parses JSON when the content type names json, else takes the bytes as UTF-8 text.
   */
  public static Value assembleContent(byte[] bytes, String contentType) throws AssemblyException {
    final String text = new String(bytes, StandardCharsets.UTF_8);
    if (contentType == null || !contentType.toLowerCase().contains("json")) {
      return Value.of(text);
    }
    try {
      return Json.parse(text);
    } catch (RuntimeException e) {
      throw new AssemblyException("Malformed " + contentType + " content", e);
    }
  }

  public static Value assembleContent(byte[] bytes, ContentAssembler assembler) throws AssemblyException {
    return assembleContent(bytes, assembler.contentType());
  }

  /**
   * Commands the message to the nodeUri and laneUri that the relay schema record names.
   */
  public static void ingressDslRelay(Value relaySchema, AgentContext context, Value message)
      throws DeferrableException {
    final String nodeUri = relaySchema == null ? null : relaySchema.get("nodeUri").stringValue();
    final String laneUri = relaySchema == null ? null : relaySchema.get("laneUri").stringValue();
    if (nodeUri == null || laneUri == null) {
      throw new DeferrableException("Relay schema needs nodeUri and laneUri: " + relaySchema, null);
    }
    context.command(nodeUri, laneUri, message);
  }

  /**
   * Undoes a gzip content encoding; null or identity passes the bytes as they are.
   */
  public static InputStream messageBodyStream(byte[] body, String contentEncoding) throws IOException {
    final InputStream bytes = new ByteArrayInputStream(body);
    if (contentEncoding == null || "identity".equalsIgnoreCase(contentEncoding)) {
      return bytes;
    } else if ("gzip".equalsIgnoreCase(contentEncoding)) {
      return new GZIPInputStream(bytes);
    }
    throw new IOException("Unsupported content encoding " + contentEncoding);
  }

  public static Value messageBodyStructure(InputStream body, String contentType) throws IOException {
    try {
      return assembleContent(body.readAllBytes(), contentType);
    } catch (AssemblyException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

}
