// Stand-in for the agent server's swim.api.agent.AbstractAgent: an agent bound to its context.
package swim.api.agent;

import swim.structure.Value;

public abstract class AbstractAgent {

  AgentContext context;

  public AgentContext agentContext() {
    return context;
  }

  public String nodeUri() {
    return context.nodeUri();
  }

  public Value getProp(String key) {
    return context.getProp(key);
  }

  public void execute(Runnable task) {
    context.execute(task);
  }

  public void info(Object message) {
    System.out.println(message);
  }

  public void error(Object message) {
    System.err.println(message);
  }

  public void didStart() {
    // noop
  }

  public void didStop() {
    // noop
  }

  public void didFail(Throwable error) {
    error(nodeUri() + ": " + error + (error.getCause() == null ? "" : " caused by " + error.getCause()));
  }

}
