// Stand-in for the agent server's swim.csv module: required by nstream.adapter.rabbitmq, used by no job.
module swim.csv {
}
