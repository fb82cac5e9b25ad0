// Stand-in for the common adapter library's DeferrableException: a failure that others may handle.
package nstream.adapter.common.schedule;

public class DeferrableException extends Exception {

  public DeferrableException(String message, Throwable cause) {
    super(message, cause);
  }

}
