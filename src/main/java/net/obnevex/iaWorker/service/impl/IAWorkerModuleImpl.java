/*
 * Implements the module interface by forwarding each of its four calls unchanged to the injected
 * process service, so prompts, session resets, process generation and chat messages are all
 * handled there. The annotation registers it as a main module that declares no module
 * dependencies.
 */
package net.obnevex.iaWorker.service.impl;

import java.util.List;

import net.obnevex.iaWorker.service.impl.entity.IAWorkerProcessService;
import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.decorator.AppModule;
import net.obnevex.protos.core.infra.model.AppModuleType;
import net.obnevex.protos.iaworker.service.api.IAWorkerModule;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@AppModule(
        name = "IAWorker",
        dependencies = {

        },
        moduleType = AppModuleType.MAIN)
public class IAWorkerModuleImpl implements IAWorkerModule {

    // Injected by Spring after construction; every method here calls it without checks, so nothing
    // works before injection completes.
    @Autowired
    private IAWorkerProcessService service;

    @Override
    public JSONObject generateJsonFromPrompt(String userPrompt) {
        return service.generateJsonFromPrompt(userPrompt);
    }

    @Override
    public void resetUserSession(String userId) {
        service.resetUserSession(userId);
    }

    @Override
    public void generateProcess(JSONObject generatedJson) throws Exception {
        service.generateProcess(generatedJson);
    }

    @Override
    public void sendMessage(
            List<AppUserRef> userRefs,
            String content,
            MxMessageChannelInfo messageChannelInfo) {
        service.sendMessage(userRefs, content, messageChannelInfo);
    }
}
