// Stand-in for the agent server's swim.api.ref.WarpRef: sends commands to lanes of agents.
package swim.api.ref;

import swim.structure.Value;

public interface WarpRef {

  void command(String nodeUri, String laneUri, Value body);

}
