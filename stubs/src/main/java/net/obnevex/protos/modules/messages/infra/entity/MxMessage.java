// Stand-in for the platform's message entity.
package net.obnevex.protos.modules.messages.infra.entity;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.model.trace.AppTraceInfo;

public class MxMessage {

    private String content;
    private String channelId;
    private AppTraceInfo trace;
    private AppUserRef recipientUser;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setTrace(AppTraceInfo trace) {
        this.trace = trace;
    }

    public AppUserRef getRecipientUser() {
        return recipientUser;
    }

    public void setRecipientUser(AppUserRef recipientUser) {
        this.recipientUser = recipientUser;
    }
}
