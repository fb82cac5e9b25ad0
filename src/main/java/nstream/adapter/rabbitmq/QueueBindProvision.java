package nstream.adapter.rabbitmq;

import java.util.Properties;

import nstream.adapter.common.provision.Provision;

/**
 * Deprecated placeholder; load, unload and value do nothing useful.
 */
@Deprecated
public class QueueBindProvision implements Provision<Void> {

  @Override
  public Void value() {
    return null;
  }

  @Override
  public void load(Properties properties) {
    // todo: provision that simply binds queue to exchange with binding
  }

  @Override
  public void unload() {

  }

}
