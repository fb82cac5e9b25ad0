// Stand-in for the agent server's swim.api module: agents, their context and commands to lanes.
module swim.api {
  requires transitive swim.structure;

  exports swim.api.agent;
  exports swim.api.ref;
}
