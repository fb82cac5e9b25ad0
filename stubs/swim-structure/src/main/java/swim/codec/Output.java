// Stand-in for the agent server's swim.codec.Output: collects written text.
package swim.codec;

/**
 * Concrete in this stub; the real Output is abstract.
 */
public class Output<T> {

  private final StringBuilder text = new StringBuilder();

  public Output<T> write(int codePoint) {
    text.appendCodePoint(codePoint);
    return this;
  }

  public Output<T> write(String string) {
    text.append(string);
    return this;
  }

  /**
   * Writes a string quoted and anything else as its text.
   */
  public Output<T> debug(Object object) {
    return object instanceof String ? write('"').write((String) object).write('"') : write(String.valueOf(object));
  }

  @Override
  public String toString() {
    return text.toString();
  }

}
