// Stand-in for the common adapter library's IngestorMetricsAgent: loads ingress settings, stages
// reception when it starts and ingests what arrives.
package nstream.adapter.common.ingress;

import nstream.adapter.common.AdapterSettings;
import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AbstractAgent;
import swim.structure.Value;

public abstract class IngestorMetricsAgent<S extends AdapterSettings, U> extends AbstractAgent {

  protected S ingressSettings;

  protected abstract S parseIngressSettings(Value prop);

  protected abstract void stageReception();

  protected abstract void ingest(U unstructured) throws DeferrableException;

  protected abstract void didFailIngest(U unstructured, Exception e);

  protected void loadSettings(String prop) {
    ingressSettings = parseIngressSettings(getProp(prop));
  }

  protected void ingestOrContinue(U unstructured) {
    try {
      ingest(unstructured);
    } catch (DeferrableException e) {
      didFailIngest(unstructured, e);
    }
  }

  @Override
  public void didStart() {
    stageReception();
  }

}
