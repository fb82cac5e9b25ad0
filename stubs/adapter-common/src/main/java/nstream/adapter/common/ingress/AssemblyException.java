// Stand-in for the common adapter library's AssemblyException: bytes that don't assemble into a Value.
package nstream.adapter.common.ingress;

public class AssemblyException extends Exception {

  public AssemblyException(String message, Throwable cause) {
    super(message, cause);
  }

}
