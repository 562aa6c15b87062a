/*
 * Assistant operations. As the tests use them, generateJsonFromPrompt returns the chat response
 * whose message content holds the answer, and generateProcess acts on that response.
 * resetUserSession starts a user's conversation anew, and sendMessage posts text to a channel.
 */
package net.obnevex.protos.iaworker.service.api;

import java.util.List;

import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;

import org.json.JSONObject;

public interface IAWorkerModule {

    JSONObject generateJsonFromPrompt(String userPrompt);

    void resetUserSession(String userId);

    void generateProcess(JSONObject generatedJson) throws Exception;

    void sendMessage(
            List<AppUserRef> userRefs,
            String content,
            MxMessageChannelInfo messageChannelInfo);
}
