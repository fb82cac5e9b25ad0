// Stand-in for the common adapter library: settings, relays, agents and provisions that the
// RabbitMQ adapter builds on.
module nstream.adapter.common {
  requires transitive swim.api;
  requires swim.json;

  exports nstream.adapter.common;
  exports nstream.adapter.common.egress;
  exports nstream.adapter.common.ingress;
  exports nstream.adapter.common.provision;
  exports nstream.adapter.common.schedule;
}
