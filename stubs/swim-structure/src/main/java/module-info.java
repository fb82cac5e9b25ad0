// Stand-in for the agent server's swim.structure module: values, forms, debug output and logging.
module swim.structure {
  exports swim.codec;
  exports swim.structure;
  exports swim.util;
}
