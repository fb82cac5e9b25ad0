// Stand-in for the common adapter library's ContentAssembler: assembles by one content type.
package nstream.adapter.common.ingress;

import nstream.adapter.common.AdapterUtils;

import swim.structure.Value;

public class ContentAssembler implements ValueAssembler<String> {

  private final String contentType;

  public ContentAssembler(String contentType) {
    this.contentType = contentType;
  }

  public String contentType() {
    return contentType;
  }

  @Override
  public Value assemble(byte[] bytes) throws AssemblyException {
    return AdapterUtils.assembleContent(bytes, this);
  }

}
