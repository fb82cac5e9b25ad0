// Stand-in for the agent server's swim.structure.Form: casts a record to an object of a class.
package swim.structure;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Form<T> {

  private final Class<T> type;

  private Form(Class<T> type) {
    this.type = type;
  }

  public static <T> Form<T> forClass(Class<T> type) {
    return new Form<>(type);
  }

  /**
   * Null unless the value is a record; else a new instance from the no-arg constructor whose
   * fields named by the record's keys are set from it (String fields from their text, Value fields
   * from the item). Other fields keep the constructor's values.
   */
  public T cast(Value value) {
    if (value == null || !value.isRecord()) {
      return null;
    }
    try {
      final T object = type.getDeclaredConstructor().newInstance();
      for (Field field : type.getDeclaredFields()) {
        final Value item = value.get(field.getName());
        if (Modifier.isStatic(field.getModifiers()) || !item.isDefined()) {
          continue;
        }
        field.setAccessible(true);
        if (field.getType() == String.class) {
          field.set(object, item.stringValue());
        } else if (field.getType() == Value.class) {
          field.set(object, item);
        }
      }
      return object;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Can't cast to " + type.getName(), e);
    }
  }

}
