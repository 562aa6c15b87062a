// Stand-in for the platform's messages module: one channel per set of users, messages kept in memory.
package net.obnevex.protos.modules.messages.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.model.security.AppPrincipal;
import net.obnevex.protos.modules.messages.infra.entity.MxMessage;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;
import net.obnevex.protos.modules.messages.service.api.MxMessagesModule;

import org.springframework.stereotype.Service;

@Service
public class InMemoryMxMessagesModule implements MxMessagesModule {

    private final Map<String, List<String>> channels = new ConcurrentHashMap<>();

    @Override
    public MxMessageChannelInfo findChannelIdByUsers(AppUserRef... users) {
        return new MxMessageChannelInfo("channel-" + Arrays.stream(users)
                .map(AppUserRef::getId)
                .sorted()
                .collect(Collectors.joining("-")));
    }

    @Override
    public void sendMessage(MxMessage message) {
        String line = AppPrincipal.of().getUser().getName() + " -> " + message.getRecipientUser().getName()
                + ": " + message.getContent();
        channels.computeIfAbsent(message.getChannelId(), id -> new ArrayList<>()).add(line);
        System.out.println("[" + message.getChannelId() + "] " + line);
    }

    public List<String> getMessages(String channelId) {
        return channels.getOrDefault(channelId, List.of());
    }
}
