// Stand-in for the agent server's swim.recon module: required by nstream.adapter.rabbitmq, used by no job.
module swim.recon {
}
