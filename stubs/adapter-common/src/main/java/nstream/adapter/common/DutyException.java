// Stand-in for the common adapter library's DutyException: a duty failed, maybe asking to abort.
package nstream.adapter.common;

public class DutyException extends Exception {

  private final boolean abort;

  public DutyException(String message, Throwable cause, boolean abort) {
    super(message, cause);
    this.abort = abort;
  }

  public boolean shouldAbortDuty() {
    return abort;
  }

}
