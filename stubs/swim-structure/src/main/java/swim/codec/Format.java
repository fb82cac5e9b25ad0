// Stand-in for the agent server's swim.codec.Format: the debug text of a value.
package swim.codec;

public final class Format {

  private Format() {
    // noop
  }

  public static String debug(Object object) {
    return object instanceof Debug ? ((Debug) object).debug(new Output<String>()).toString() : String.valueOf(object);
  }

}
