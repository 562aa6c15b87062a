// Stand-in for the platform's message channel information.
package net.obnevex.protos.modules.messages.infra.model;

public class MxMessageChannelInfo {

    private final String channelId;

    public MxMessageChannelInfo(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
