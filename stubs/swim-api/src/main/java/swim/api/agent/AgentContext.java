// Stand-in for the agent server's swim.api.agent.AgentContext: what the host gives one agent.
package swim.api.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import swim.api.ref.WarpRef;
import swim.structure.Value;

public class AgentContext implements WarpRef {

  private final String nodeUri;
  private final Value props;
  private final WarpRef router;
  private final ExecutorService executor;
  private AbstractAgent agent;

  public AgentContext(String nodeUri, Value props, WarpRef router) {
    this.nodeUri = nodeUri;
    this.props = props;
    this.router = router;
    this.executor = Executors.newSingleThreadExecutor(task -> {
      final Thread thread = new Thread(task, nodeUri);
      thread.setDaemon(true);
      return thread;
    });
  }

  public String nodeUri() {
    return nodeUri;
  }

  public Value getProp(String key) {
    return props.get(key);
  }

  @Override
  public void command(String nodeUri, String laneUri, Value body) {
    router.command(nodeUri, laneUri, body);
  }

  /**
   * Runs tasks in order on this context's own thread; a task that throws goes to the agent's
   * didFail.
   */
  public void execute(Runnable task) {
    executor.execute(() -> {
      try {
        task.run();
      } catch (Throwable error) {
        agent.didFail(error);
      }
    });
  }

  /**
   * Binds the agent to this context and executes its didStart.
   */
  public void start(AbstractAgent agent) {
    this.agent = agent;
    agent.context = this;
    execute(agent::didStart);
  }

  /**
   * Executes the agent's didStop; a later start executes its didStart again.
   */
  public void stop() {
    execute(agent::didStop);
  }

}
