/**
 * Open module exposing the adapter package and passing the RabbitMQ client and common adapter
 * modules on to every module that reads it.
 */
@SuppressWarnings({"requires-automatic", "requires-transitive-automatic"})
open module nstream.adapter.rabbitmq {

  requires transitive com.rabbitmq.client;
  requires transitive nstream.adapter.common;

  requires swim.structure;

  requires swim.csv;
  requires swim.json;
  requires swim.recon;
  requires swim.xml;
  requires java.sql;

  exports nstream.adapter.rabbitmq;

}
