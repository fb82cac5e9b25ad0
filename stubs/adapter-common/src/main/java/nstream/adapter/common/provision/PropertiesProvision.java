// Stand-in for the common adapter library's PropertiesProvision: its value is the properties it
// was loaded with.
package nstream.adapter.common.provision;

import java.util.Properties;

import swim.util.Log;

public class PropertiesProvision extends AbstractProvision<Properties> {

  @Override
  protected void loadValue(Log log, Properties properties) {
    this.value = properties;
  }

  @Override
  protected void unloadValue(Log log) {
    this.value = null;
  }

}
