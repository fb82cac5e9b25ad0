// Stand-in for the common adapter library's ValueAssembler: turns message bytes into a Value.
package nstream.adapter.common.ingress;

import swim.structure.Value;

public interface ValueAssembler<T> {

  Value assemble(byte[] bytes) throws AssemblyException;

  /**
   * Null for an undefined molder, so that callers decode by content type; else an assembler for
   * the content type that the molder's text names.
   */
  static ValueAssembler<?> create(Value molder) {
    return molder == null || !molder.isDefined() ? null : new ContentAssembler(molder.stringValue());
  }

}
