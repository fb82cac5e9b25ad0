// Stand-in for the common adapter library's AbstractProvision: loads and unloads its value with a
// Log that prints.
package nstream.adapter.common.provision;

import java.util.Properties;

import swim.util.Log;

public abstract class AbstractProvision<T> implements Provision<T> {

  private static final Log LOG = message -> System.err.println(message);

  protected T value;

  protected abstract void loadValue(Log log, Properties properties);

  protected abstract void unloadValue(Log log);

  @Override
  public T value() {
    return value;
  }

  @Override
  public void load(Properties properties) {
    loadValue(LOG, properties);
  }

  @Override
  public void unload() {
    unloadValue(LOG);
  }

}
