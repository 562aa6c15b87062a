// Example: does the host's part. Starts the chat and broker stand-ins and the host configuration,
// logs in as "alice", and hands each typed line to the module.
package net.obnevex.protos.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.sun.net.httpserver.HttpServer;
import net.obnevex.iaWorker.service.impl.entity.IAWorkerService;
import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.model.security.AppPrincipal;
import net.obnevex.protos.core.service.api.util.Sudo;
import net.obnevex.protos.host.HostConfig;
import net.obnevex.protos.host.StandInServers;
import net.obnevex.protos.iaworker.service.api.IAWorkerModule;
import net.obnevex.protos.modules.messages.service.api.MxMessagesModule;
import net.obnevex.protos.users.infra.query.AppUserQuery;
import net.obnevex.protos.users.service.api.AppUsersModule;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IAWorkerExample {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(HostConfig.class);
        HttpServer chat = StandInServers.startChat(context.getEnvironment().getProperty("protos.chatbot.baseUrl"));
        HttpServer broker = StandInServers.startBroker(8080);
        IAWorkerModule module = context.getBean(IAWorkerModule.class);
        System.out.println("Logged in as alice. Type a prompt, /reset, /send text or /peek.");
        try {
            Sudo.runAsUser("alice", () -> {
                Scanner in = new Scanner(System.in);
                while (in.hasNextLine()) {
                    String line = in.nextLine().trim();
                    try {
                        if (line.equals("/reset")) {
                            module.resetUserSession(AppPrincipal.of().getUser().getId());
                        } else if (line.startsWith("/send ")) {
                            List<AppUserRef> users = new ArrayList<>(context.getBean(AppUsersModule.class)
                                    .findUserRefsByQuery(new AppUserQuery().whereName().is("protos")));
                            users.add(AppPrincipal.of().getUser());
                            module.sendMessage(users, line.substring(6), context.getBean(MxMessagesModule.class)
                                    .findChannelIdByUsers(users.toArray(new AppUserRef[0])));
                        } else if (line.equals("/peek")) {
                            System.out.println(context.getBean(IAWorkerService.class).peek(1000));
                        } else if (!line.isEmpty()) {
                            JSONObject answer = module.generateJsonFromPrompt(line);
                            System.out.println(answer);
                            module.generateProcess(answer);
                        }
                    } catch (Exception e) {
                        System.out.println("Error: " + e);
                    }
                }
            });
        } finally {
            chat.stop(0);
            broker.stop(0);
            context.close();
        }
    }
}
