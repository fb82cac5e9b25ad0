// Stand-in for the common adapter library's ProvisionLoader: loads provisions and finds them by name.
package nstream.adapter.common.provision;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ProvisionLoader {

  private static final Map<String, Provision<?>> PROVISIONS = new ConcurrentHashMap<>();

  private ProvisionLoader() {
    // noop
  }

  /**
   * Loads the provision from the properties, then registers it under the name.
   */
  public static void loadProvision(String name, Provision<?> provision, Properties properties) {
    provision.load(properties);
    PROVISIONS.put(name, provision);
  }

  @SuppressWarnings("unchecked")
  public static <T> Provision<T> getProvision(String name) {
    final Provision<?> provision = PROVISIONS.get(name);
    if (provision == null) {
      throw new IllegalArgumentException("No provision named " + name);
    }
    return (Provision<T>) provision;
  }

}
