// Stand-in for the agent server's swim.xml module: required by nstream.adapter.rabbitmq, used by no job.
module swim.xml {
}
