/*
 * Builds the priming prompt of a user's conversation with the chat model and forwards the model's
 * reply into the messaging channel. generateDefaultSystemPrompt lists the allowed methods with
 * signatures from methodSignatureDump and typeDump. sendDefaultSystemPrompt stores that text as a
 * user turn in the session history, posts the whole history in a body from getJsonBody, records
 * the reply as an assistant turn and relays its message text through sendMessage. The per-user
 * history in the session service is shared with the process service, which calls
 * sendDefaultSystemPrompt before a user's first prompt.
 */
package net.obnevex.iaWorker.service.impl.entity;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.iaWorker.service.impl.IAWorkerUtils;
import net.obnevex.protos.chatbot.service.impl.entity.AllowedMethodsService;
import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.model.security.AppPrincipal;
import net.obnevex.protos.core.infra.model.trace.AppTraceInfo;
import net.obnevex.protos.core.service.api.util.Sudo;
import net.obnevex.protos.iaworker.infra.model.IASystemError;
import net.obnevex.protos.iaworker.infra.model.IASystemRole;
import net.obnevex.protos.modules.messages.infra.entity.MxMessage;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;
import net.obnevex.protos.modules.messages.service.api.MxMessagesModule;
import net.obnevex.protos.users.infra.query.AppUserQuery;
import net.obnevex.protos.users.service.api.AppUsersModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DefaultIAWorkerService {

    /**
     * Endpoint, model name and one extra request header, read from Spring properties in the
     * constructor and sent with every model request.
     */
    private final String baseUrl;
    private final String model;
    private final String headerName;
    private final String headerValue;

    @Autowired
    @Lazy
    private AllowedMethodsService allowedMethodsService;

    @Autowired
    @Lazy
    private AppUsersModule usersModule;

    @Autowired
    @Lazy
    private MxMessagesModule messagesModule;

    @Autowired
    @Lazy
    private IAWorkerSessionService session;

    public DefaultIAWorkerService(
            @Value("${protos.chatbot.baseUrl}") String baseUrl,
            @Value("${protos.chatbot.model}") String model,
            @Value("${request.header.name}") String headerName,
            @Value("${request.header.value}") String headerValue) {

        this.baseUrl = baseUrl;
        this.model = model;
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    /**
     * Returns an empty string when no methods are allowed, skipping all instruction text;
     * otherwise the text ends with the method listing and asks the model to answer with a short
     * introduction in the message category.
     */
    public String generateDefaultSystemPrompt() {
        Map<String, Object[]> allowedMethods = allowedMethodsService.getAllowedMethods();
        if (allowedMethods.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        sb.append("You are Protos AI Assistant, a helpful and intelligent agent designed to help answer questions and perform tasks." +
                "Your mission is to provide accurate, helpful, and engaging responses to your inquiries\n");

        sb.append("First, carefully read, understand, and remember the following list of methods. " +
                "You will be expected to help users later by generating method call instructions (in JSON format) based on their natural language requests.\n\n");

        sb.append("Your task for now is:\n");
        sb.append("1. Be prepared to answer future prompts that refer to or require the use of these methods.\n");
        for (Map.Entry<String, Object[]> entry : allowedMethods.entrySet()) {
            // Map values are arrays whose index 1 holds the Method; entries with anything else
            // there are left out. A method save with one Customer parameter named c appears as the
            // line " save(Customer c)".
            if (entry.getValue()[1] instanceof Method method) {
                sb.append(" ").append(methodSignatureDump(method)).append("\n");
            }
        }
        sb.append("In future prompts," +
                "if a user asks you to perform a task that requires one of the methods not listed , " +
                "respond with Json format in case of Informative response\n");

        sb.append("If everything is understood, respond only with introductive phrase about you and you are mission. category is a message");
        return sb.toString();
    }

    public String typeDump(Type type) {
        // Classes print by simple name, so java.lang.String becomes String; other Type kinds fall
        // back to toString.
        if (type instanceof Class<?> clazz) {
            return clazz.getSimpleName();
        } else {
            return type.toString();
        }
    }

    public String methodSignatureDump(Method m) {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getName()).append("(");
        Class<?>[] parameterTypes = m.getParameterTypes();
        Parameter[] parameters = m.getParameters();
        // getParameterTypes returns erased classes, so a List<String> parameter prints as List.
        // Parameter names come from reflection and read as arg0, arg1 unless the class keeps its
        // parameter names.
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String name = parameters[i].getName();
            sb.append(typeDump(parameterTypes[i]));
            sb.append(" ");
            sb.append(name);
        }
        sb.append(")");
        return sb.toString();
    }

    public void sendDefaultSystemPrompt() {

        // Users found by the name query come first and the current principal is appended, so with
        // one match index 0 is the found user who sends and index 1 is the current user who
        // receives.
        List<AppUserRef> userRefs = usersModule.findUserRefsByQuery(new AppUserQuery().whereName().is("protos")).stream().collect(Collectors.toList());
        userRefs.add(AppPrincipal.of().getUser());
        MxMessageChannelInfo messageChannelInfo = messagesModule.findChannelIdByUsers(userRefs.toArray(new AppUserRef[0]));

        String defaultPrompt = generateDefaultSystemPrompt();
        // The priming prompt is stored as a user turn before the request, so the posted history
        // includes it.
        session.addMessage(IAWorkerProcessService.getUserId(), IASystemRole.USER.getName(), defaultPrompt);
        JSONArray messages = session.getHistory(IAWorkerProcessService.getUserId());
        JSONObject format = IAWorkerUtils.getJsonFormat();
        JSONObject body = getJsonBody(format, messages);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl))
                .header(headerName, headerValue)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpClient client = HttpClient.newHttpClient();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Thrown inside the try and caught below, so callers see the same error message for a
            // bad status as for network or parse failures.
            if (response.statusCode() != 200) {
                throw new RuntimeException(IASystemError.DISPO_ERROR.getMessage());

            }
            JSONObject fullResponse = new JSONObject(response.body());
            JSONObject contentJson = IAWorkerProcessService.getContentJson(fullResponse);
            JSONObject message = fullResponse.optJSONObject("message");
            // Null when the parsed content has no message key; then the reply is neither stored
            // nor forwarded, and the history ends with the priming prompt.
            String messageField = contentJson.optString("message", null);

            if (messageField != null) {
                // Stores the raw content string rather than the parsed object, so the history
                // keeps the exact text the model produced.
                session.addMessage(
                        IAWorkerProcessService.getUserId(),
                        IASystemRole.ASSISTANT.getName(),
                        message.getString("content")
                );
                sendMessage(userRefs, messageField, messageChannelInfo);
            }

        } catch (Exception e) {
            throw new RuntimeException(IASystemError.DISPO_ERROR.getMessage());

        }
    }

    /**
     * Request body with the configured model, the full message history, the expected reply format
     * and stream set to false; the response is then read as one JSON document.
     */
    private JSONObject getJsonBody(JSONObject format, JSONArray messages) {
        JSONObject body = new JSONObject();
        body.put("model", model);
        body.put("messages", messages);
        body.put("format", format);
        body.put("stream", false);
        return body;
    }

    public void sendMessage(
            List<AppUserRef> userRefs,
            String content,
            MxMessageChannelInfo messageChannelInfo) {
        // Runs as the user at index 0, who is also the trace author, and addresses the user at
        // index 1, so the list needs at least two entries and the channel info must be non-null.
        Sudo.runAsUser(userRefs.get(0).getName(), () -> {
            MxMessage mxMessage = new MxMessage();
            mxMessage.setContent(content);
            mxMessage.setChannelId(messageChannelInfo.getChannelId());
            mxMessage.setTrace(new AppTraceInfo(Instant.now(), null, userRefs.get(0), null));
            mxMessage.setRecipientUser(userRefs.get(1));
            messagesModule.sendMessage(mxMessage);
        });
    }
}
