// Stand-in for the common adapter library's RelayException: a relay failed, maybe asking to abort.
package nstream.adapter.common;

public class RelayException extends Exception {

  private final boolean abort;

  public RelayException(String message, Throwable cause, boolean abort) {
    super(message, cause);
    this.abort = abort;
  }

  public boolean shouldAbortRelay() {
    return abort;
  }

}
