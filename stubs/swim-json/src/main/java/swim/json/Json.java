// Stand-in for the agent server's swim.json.Json: parses JSON text into a Value.
package swim.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import swim.structure.Value;

public final class Json {

  private final String text;
  private int index;

  private Json(String text) {
    this.text = text;
  }

  /**
   * Parses one JSON value with nothing but whitespace around it; malformed text throws
   * IllegalArgumentException.
   */
  public static Value parse(String text) {
    final Json parser = new Json(text);
    final Object result = parser.parseValue();
    parser.skipSpace();
    if (parser.index < text.length()) {
      throw parser.fail("end of input");
    }
    return Value.of(result);
  }

  private Object parseValue() {
    skipSpace();
    final char c = peek();
    if (c == '{') {
      index++;
      final Map<String, Object> fields = new LinkedHashMap<>();
      if (!consume('}')) {
        do {
          skipSpace();
          expect('"');
          final String key = parseString();
          skipSpace();
          expect(':');
          // A repeated key keeps its first position but takes the last value in this stub, whereas
          // the agent server's JSON parser adds each key as its own slot of the record.
          fields.put(key, parseValue());
          skipSpace();
        } while (consume(','));
        expect('}');
      }
      return fields;
    } else if (c == '[') {
      index++;
      final List<Object> items = new ArrayList<>();
      if (!consume(']')) {
        do {
          items.add(parseValue());
          skipSpace();
        } while (consume(','));
        expect(']');
      }
      return items;
    } else if (c == '"') {
      index++;
      return parseString();
    } else if (text.startsWith("true", index) || text.startsWith("false", index) || text.startsWith("null", index)) {
      final String word = c == 't' ? "true" : c == 'f' ? "false" : "null";
      index += word.length();
      return word.equals("null") ? null : Boolean.valueOf(word);
    }
    return parseNumber();
  }

  private String parseString() {
    final StringBuilder string = new StringBuilder();
    char c;
    while ((c = next()) != '"') {
      if (c == '\\') {
        c = next();
        switch (c) {
          case 'b': string.append('\b'); break;
          case 'f': string.append('\f'); break;
          case 'n': string.append('\n'); break;
          case 'r': string.append('\r'); break;
          case 't': string.append('\t'); break;
          case 'u':
            if (index + 4 > text.length()) {
              throw fail("four hex digits");
            }
            string.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
            index += 4;
            break;
          case '"': case '\\': case '/': string.append(c); break;
          default: throw fail("an escape");
        }
      } else if (c < ' ') {
        throw fail("a string character");
      } else {
        string.append(c);
      }
    }
    return string.toString();
  }

  private Number parseNumber() {
    final int start = index;
    while (index < text.length() && "+-0123456789.eE".indexOf(text.charAt(index)) >= 0) {
      index++;
    }
    final String number = text.substring(start, index);
    if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
      index = start;
      throw fail("a value");
    }
    // An integer beyond the long range makes Long.valueOf throw NumberFormatException in this
    // stub, while the agent server's parser keeps such a number as a big integer.
    return number.matches("-?[0-9]+") ? (Number) Long.valueOf(number) : (Number) Double.valueOf(number);
  }

  private void skipSpace() {
    while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) {
      index++;
    }
  }

  private char peek() {
    return index < text.length() ? text.charAt(index) : '\0';
  }

  private char next() {
    if (index >= text.length()) {
      throw fail("more input");
    }
    return text.charAt(index++);
  }

  private boolean consume(char c) {
    skipSpace();
    if (peek() == c) {
      index++;
      return true;
    }
    return false;
  }

  private void expect(char c) {
    if (!consume(c)) {
      throw fail("'" + c + "'");
    }
  }

  private IllegalArgumentException fail(String expected) {
    return new IllegalArgumentException("Malformed JSON: expected " + expected + " at " + index);
  }

}
