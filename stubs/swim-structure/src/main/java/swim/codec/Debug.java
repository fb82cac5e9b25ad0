// Stand-in for the agent server's swim.codec.Debug: a type that writes its own debug text.
package swim.codec;

public interface Debug {

  <T> Output<T> debug(Output<T> output);

}
