// Stand-in for the agent server's swim.structure.Value: absent, text, number, boolean, list or record.
package swim.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One final class in this stub; the real Value is abstract, with a subclass for each kind.
 */
public final class Value {

  private static final Value ABSENT = new Value(null);

  /**
   * null when absent, else a String, Long, Double, Boolean, List of Values or ordered Map of Values.
   */
  private final Object value;

  private Value(Object value) {
    this.value = value;
  }

  public static Value absent() {
    return ABSENT;
  }

  /**
   * Wraps a plain Java value; lists and maps are wrapped item by item, integral numbers become
   * Long and the other numbers Double.
   */
  public static Value of(Object object) {
    if (object == null) {
      return ABSENT;
    } else if (object instanceof Value) {
      return (Value) object;
    } else if (object instanceof List) {
      final List<Value> items = new ArrayList<>();
      for (Object item : (List<?>) object) {
        items.add(of(item));
      }
      return new Value(Collections.unmodifiableList(items));
    } else if (object instanceof Map) {
      final Map<String, Value> fields = new LinkedHashMap<>();
      for (Map.Entry<?, ?> field : ((Map<?, ?>) object).entrySet()) {
        fields.put(String.valueOf(field.getKey()), of(field.getValue()));
      }
      return new Value(Collections.unmodifiableMap(fields));
    } else if (object instanceof Double || object instanceof Float) {
      return new Value(((Number) object).doubleValue());
    } else if (object instanceof Number) {
      return new Value(((Number) object).longValue());
    } else if (object instanceof String || object instanceof Boolean) {
      return new Value(object);
    }
    throw new IllegalArgumentException("Can't make a Value of " + object.getClass());
  }

  public boolean isDefined() {
    return value != null;
  }

  boolean isRecord() {
    return value instanceof Map;
  }

  public Value get(String key) {
    return isRecord() ? of(((Map<?, ?>) value).get(key)) : ABSENT;
  }

  /**
   * The text itself, null when absent, else the JSON text.
   */
  public String stringValue() {
    return value == null ? null : value instanceof String ? (String) value : toString();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Value && Objects.equals(value, ((Value) other).value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    final StringBuilder json = new StringBuilder();
    writeJson(json, this);
    return json.toString();
  }

  private static void writeJson(StringBuilder json, Value item) {
    if (item.value instanceof String) {
      json.append('"');
      for (char c : ((String) item.value).toCharArray()) {
        if (c == '"' || c == '\\') {
          json.append('\\').append(c);
        } else if (c < ' ') {
          json.append(String.format("\\u%04x", (int) c));
        } else {
          json.append(c);
        }
      }
      json.append('"');
    } else if (item.value instanceof List) {
      json.append('[');
      String separator = "";
      for (Object element : (List<?>) item.value) {
        json.append(separator);
        writeJson(json, (Value) element);
        separator = ",";
      }
      json.append(']');
    } else if (item.value instanceof Map) {
      json.append('{');
      String separator = "";
      for (Map.Entry<?, ?> field : ((Map<?, ?>) item.value).entrySet()) {
        json.append(separator);
        writeJson(json, of(field.getKey()));
        json.append(':');
        writeJson(json, (Value) field.getValue());
        separator = ",";
      }
      json.append('}');
    } else {
      json.append(item.value);
    }
  }

}
