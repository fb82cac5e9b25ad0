// Stand-in for the common adapter library's ReceivingAgent: prepares reception and relays each
// receipt to the agents as a duty on the agent's thread.
package nstream.adapter.common.ingress;

import nstream.adapter.common.DutyException;
import nstream.adapter.common.RelayException;

import swim.api.agent.AbstractAgent;
import swim.api.ref.WarpRef;

public abstract class ReceivingAgent<T> extends AbstractAgent {

  public abstract void prepareForReception();

  public abstract void relayReceiptToSwim(WarpRef swim, T receipt) throws RelayException;

  protected void relayDidFail(Throwable error) {
    error(nodeUri() + ": relay failed: " + error + (error.getCause() == null ? "" : " caused by " + error.getCause()));
  }

  /**
   * Executes the duty on the agent's thread; a failure that asks to abort goes to didFail, any
   * other is logged.
   */
  protected void performDuty(Duty duty) {
    execute(() -> {
      try {
        duty.perform();
      } catch (DutyException e) {
        if (e.shouldAbortDuty()) {
          didFail(e);
        } else {
          error(nodeUri() + ": " + e.getMessage());
        }
      }
    });
  }

  @FunctionalInterface
  protected interface Duty {

    void perform() throws DutyException;

  }

}
