// Stand-in for the platform's messages module interface.
package net.obnevex.protos.modules.messages.service.api;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.modules.messages.infra.entity.MxMessage;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;

public interface MxMessagesModule {

    MxMessageChannelInfo findChannelIdByUsers(AppUserRef... users);

    void sendMessage(MxMessage message);
}
