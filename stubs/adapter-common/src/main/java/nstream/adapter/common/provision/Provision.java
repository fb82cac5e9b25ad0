// Stand-in for the common adapter library's Provision: a value loaded from properties and shared by name.
package nstream.adapter.common.provision;

import java.util.Properties;

public interface Provision<T> {

  T value();

  void load(Properties properties);

  void unload();

}
