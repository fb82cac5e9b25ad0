// Stand-in for the agent server's swim.util.Log: where a provision reports its failures.
package swim.util;

/**
 * Only error is declared here; the real Log also has trace, debug, info, warn and fail.
 */
public interface Log {

  void error(Object message);

}
