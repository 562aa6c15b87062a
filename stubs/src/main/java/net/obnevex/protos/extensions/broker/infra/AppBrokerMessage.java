// Stand-in for the platform's broker message, as the broker endpoint sends it in JSON.
package net.obnevex.protos.extensions.broker.infra;

public class AppBrokerMessage {

    private String topic;
    private String body;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return topic + ": " + body;
    }
}
