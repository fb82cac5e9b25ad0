// Stand-in for the agent server's swim.json module: the JSON parser.
module swim.json {
  requires transitive swim.structure;

  exports swim.json;
}
