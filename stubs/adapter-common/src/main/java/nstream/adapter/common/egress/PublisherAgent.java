// Stand-in for the common adapter library's PublisherAgent: an agent that publishes outward.
package nstream.adapter.common.egress;

import nstream.adapter.common.AdapterSettings;
import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AbstractAgent;

public abstract class PublisherAgent<S extends AdapterSettings, P> extends AbstractAgent {

  protected abstract void publish(P publishable) throws DeferrableException;

}
