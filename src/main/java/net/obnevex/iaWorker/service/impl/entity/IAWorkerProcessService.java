/*
 * Turns a user's natural-language request into calls on allowed application methods through a chat
 * model, reporting back through a message channel. generateJsonFromPrompt primes a new session,
 * appends the prompt and returns the model's raw reply. generateProcess reads the reply's category
 * and either relays text, reports errors or passes the info list to processOperations, which finds
 * each named method, fills its arguments from params and invokes it by reflection. When a value is
 * missing, a follow-up instruction is added to the per-user history and the model's reply goes to
 * the user instead of invoking.
 */
package net.obnevex.iaWorker.service.impl.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.iaWorker.service.impl.IAWorkerUtils;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.protos.chatbot.service.impl.entity.AllowedMethodsService;
import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.infra.decorator.IAExample;
import net.obnevex.protos.core.infra.decorator.IAInfo;
import net.obnevex.protos.core.infra.decorator.IAResponse;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class IAWorkerProcessService {

    /**
     * Endpoint, model name and extra header from Spring properties, used for every model request.
     */
    private final String baseUrl;
    private final String model;
    private final String headerName;
    private final String headerValue;

    @Autowired
    @Lazy
    private AppUsersModule usersModule;

    @Autowired
    @Lazy
    private MxMessagesModule messagesModule;

    @Autowired
    @Lazy
    private IAWorkerSessionService session;

    @Autowired
    @Lazy
    private DefaultIAWorkerService defaultSystemPromptService;

    @Autowired
    @Lazy
    private AllowedMethodsService allowedMethodsService;

    public IAWorkerProcessService(
            @Value("${protos.chatbot.baseUrl}") String baseUrl,
            @Value("${protos.chatbot.model}") String model,
            @Value("${request.header.name}") String headerName,
            @Value("${request.header.value}") String headerValue
    ) {
        this.baseUrl = baseUrl;
        this.model = model;
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    /**
     * A user with no history first gets the priming prompt stored and sent by the default service,
     * so the model sees it ahead of this request.
     */
    public JSONObject generateJsonFromPrompt(String userPrompt) {
        if (!session.hasHistory(getUserId())) {
            defaultSystemPromptService.sendDefaultSystemPrompt();
        }

        session.addMessage(getUserId(), IASystemRole.USER.getName(), userPrompt);
        return generateJsonResponse();
    }

    /**
     * The current principal's id keys every session call, so all history reads and writes act on
     * the calling user.
     */
    public static String getUserId() {
        return AppPrincipal.of().getUser().getId();
    }

    /**
     * Posts the whole history and returns the full parsed response, not just its content; the
     * assistant turn is stored only when a message object is present, and getString throws if it
     * lacks content.
     */
    private JSONObject generateJsonResponse() {

        JSONArray messages = session.getHistory(getUserId());
        JSONObject format = IAWorkerUtils.getJsonFormat();
        JSONObject body = IAWorkerUtils.getJsonBody(messages, format, model);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl))
                .header(headerName, headerValue)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpClient client = HttpClient.newHttpClient();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Thrown inside the try, so it is rewrapped below with the same message; callers get
            // one RuntimeException for status, network and parse failures alike.
            if (response.statusCode() != 200) {
                throw new RuntimeException(IASystemError.DISPO_ERROR.getMessage());
            }

            JSONObject fullResponse = new JSONObject(response.body());
            JSONObject message = fullResponse.optJSONObject("message");
            if (message != null) {
                session.addMessage(getUserId(), IASystemRole.ASSISTANT.getName(), message.getString("content"));
            }

            return fullResponse;
        } catch (Exception e) {
            throw new RuntimeException(IASystemError.DISPO_ERROR.getMessage());

        }
    }

    public void resetUserSession(String userId) {
        session.resetSession(userId);
    }

    /**
     * Expects the raw model response returned by generateJsonFromPrompt; getContentJson throws
     * IllegalArgumentException if its content is not JSON. Each outcome is reported as chat
     * messages from the found user to the current one.
     */
    public void generateProcess(JSONObject generatedJson) throws Exception {
        List<AppUserRef> userRefs = usersModule.findUserRefsByQuery(new AppUserQuery().whereName().is("protos"))
                .stream()
                .collect(Collectors.toList());

        userRefs.add(AppPrincipal.of().getUser());
        MxMessageChannelInfo messageChannelInfo = messagesModule.findChannelIdByUsers(userRefs.toArray(new AppUserRef[0]));

        JSONObject contentJson = getContentJson(generatedJson);
        // optString gives an empty string when category is missing, which falls to the default
        // case; info holds error details under error and operations under operations.
        String categoryField = contentJson.optString("category");
        String messageField = contentJson.optString("message");
        JSONArray operationsField = contentJson.optJSONArray("info");

        // For content
        // {"category":"operations","message":"Done","info":[{"method":"save","params":{}}]} with
        // save taking no parameters, control reaches processOperations, save is invoked and Done
        // is sent.
        switch (categoryField) {
            case "message":
                if (!NBlankable.isBlank(messageField)) {
                    sendMessage(userRefs, messageField, messageChannelInfo);
                }
                break;

            case "error":
                // Without an info array nothing is sent, not even a non-blank message; each entry
                // with mode param or method sends its description, any other mode sends the
                // generic error text.
                if (operationsField != null) {
                    if (!NBlankable.isBlank(messageField)) {
                        sendMessage(userRefs, messageField, messageChannelInfo);
                    }
                    for (int i = 0; i < operationsField.length(); i++) {
                        JSONObject operation = operationsField.getJSONObject(i);
                        String mode = operation.optString("mode", null);
                        String description = operation.optString("description", null);
                        if ("param".equals(mode)) {
                            sendMessage(userRefs, description, messageChannelInfo);
                        } else if ("method".equals(mode)) {
                            sendMessage(userRefs, description, messageChannelInfo);
                        } else {
                            sendMessage(userRefs, IASystemError.ERROR_MSG.getMessage(), messageChannelInfo);
                        }
                    }
                }
                break;

            case "operations":
                if (operationsField != null) {
                    processOperations(operationsField, userRefs, messageField, messageChannelInfo);
                } else {
                    sendMessage(userRefs, IASystemError.ERROR_MSG.getMessage(), messageChannelInfo);
                }
                break;

            default:
                sendMessage(userRefs, IASystemError.ERROR_MSG.getMessage(), messageChannelInfo);
                break;
        }
    }

    /**
     * Handles operations in order, sending messageField after each successful invocation. A
     * missing required field ends the whole loop early, while other missing values skip only that
     * operation's call. The Exception for an unannotated method propagates out of generateProcess.
     */
    private void processOperations(
            JSONArray operationsField,
            List<AppUserRef> userRefs,
            String messageField,
            MxMessageChannelInfo messageChannelInfo
    ) throws Exception {

        // Keyed by method name; each value holds the target object at index 0 and the Method at
        // index 1.
        Map<String, Object[]> methods = allowedMethodsService.getAllowedMethods();

        for (int i = 0; i < operationsField.length(); i++) {
            JSONObject operation = operationsField.getJSONObject(i);
            String methodName = operation.optString("method", null);
            // Missing params become an empty object, so a method with parameters then fails the
            // required-field or missing-parameter checks.
            JSONObject paramObject = operation.optJSONObject("params", new JSONObject());
            Object[] methodEntry = methods.get(methodName);

            // An unknown method name is reported and the loop continues with the next operation.
            if (methodEntry == null) {
                sendMessage(userRefs, "Method " + methodName + " n'existe pas " + IASystemError.EXECUTION_ERROR.getMessage(), messageChannelInfo);
            } else {
                boolean isReadyToInvoke = true;
                Object target = methodEntry[0];
                Method method = (Method) methodEntry[1];
                Parameter[] parameters = method.getParameters();
                Object[] args = new Object[parameters.length];

                // Methods without parameters are invoked at once; success sends messageField,
                // failure sends the generic error text plus the exception message.
                if (parameters.length == 0) {
                    try {
                        method.invoke(target);
                        sendMessage(userRefs, messageField, messageChannelInfo);
                    } catch (Exception ex) {
                        sendMessage(userRefs, IASystemError.ERROR_MSG.getMessage() + ex.getMessage(), messageChannelInfo);
                    }
                } else {
                    for (int j = 0; j < parameters.length; j++) {
                        // Checked inside the parameter loop, so a method with parameters but no
                        // IAExample annotation throws before any argument is built.
                        IAExample annotation = method.getAnnotation(IAExample.class);
                        if (annotation == null) {
                            throw new Exception("Method " + methodName + " is not yet supported by Protos AI Assistant.");
                        }
                        // Required fields are checked only when the annotation's query equals the
                        // method name and an info entry names the same method; haveSameKeys
                        // compares params against that list.
                        if (annotation.query().equals(methodName)) {
                            IAResponse response = annotation.response();
                            IAInfo[] infos = response.info();
                            if (infos != null) {
                                for (IAInfo info : infos) {
                                    if (info.method().equals(methodName) && info.requiredFields() != null
                                            && !IAWorkerUtils.haveSameKeys(paramObject, info.requiredFields())) {
                                        isReadyToInvoke = false;
                                        // Craft message
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("Pose-moi une question pour Obtenir les valeurs exactes de tous les champs requis auprès de l'utilisateur.")
                                                .append("Voici la liste des champs requis:")
                                                .append(Arrays.toString(info.requiredFields())).append("\n")
                                                .append("Règles à suivre :\n")
                                                .append("1. Tu ne dois RIEN enregistrer tant que les deux champs ne sont pas fournis.\n")
                                                .append("2. Tu ne dois jamais inventer ou compléter les données automatiquement.\n");
                                        // Stored as a user turn so the model asks the user for the
                                        // required fields; its reply is forwarded and the method
                                        // returns, so later operations in the same array are not
                                        // processed.
                                        session.addMessage(getUserId(), IASystemRole.USER.getName(), sb.toString());
                                        String msg = getContentJson(generateJsonResponse()).optString("message");
                                        sendMessage(userRefs, msg, messageChannelInfo);
                                        return;
                                    }
                                }
                            }
                        }
                        Class<?> paramType = parameters[j].getType();
                        // Non-primitive types outside java packages are built with their
                        // no-argument constructor and filled field by field; other types are read
                        // from params by parameter name.
                        if (!paramType.isPrimitive() && !paramType.getName().startsWith("java")) {
                            Object paramInstance = paramType.getDeclaredConstructor().newInstance();
                            // get fields declared in this class.
                            Map<String, Field> fields = new HashMap<>();
                            // Collects the class's own fields and those of its direct superclass
                            // only; putIfAbsent keeps the subclass field when both declare the
                            // same name.
                            for (Field f : paramType.getDeclaredFields()) {
                                f.setAccessible(true);
                                fields.put(f.getName(), f);
                            }
                            // get fields declared in super class
                            Class<?> superClass = paramType.getSuperclass();
                            if (superClass != null) {
                                for (Field field : superClass.getDeclaredFields()) {
                                    field.setAccessible(true);
                                    fields.putIfAbsent(field.getName(), field);
                                }
                            }

                            // Each params key matching a collected field is converted and set;
                            // unknown keys are ignored. A null or JSON null value instead stores a
                            // question prompt for that key, forwards the model's reply and blocks
                            // the call. The same params object fills every such parameter.
                            for (String key : paramObject.keySet()) {
                                Object value = paramObject.get(key);
                                if (value != null && value != JSONObject.NULL) {
                                    if (fields.containsKey(key)) {
                                        Field field = fields.get(key);
                                        try {
                                            field.setAccessible(true);
                                            field.set(paramInstance, convertValue(value, field.getType()));
                                        } catch (IllegalAccessException ex) {
                                            throw new IllegalAccessException(IASystemError.ERROR_MSG.getMessage());
                                        }
                                    }
                                } else {
                                    isReadyToInvoke = false;
                                    String userPrompt = "Pose-moi une question pour collecter l'information suivante : " + key;
                                    session.addMessage(getUserId(), IASystemRole.USER.getName(), userPrompt);
                                    String msg = getContentJson(generateJsonResponse()).optString("message");
                                    sendMessage(userRefs, msg, messageChannelInfo);
                                }
                            }
                            args[j] = paramInstance;
                        } else {
                            // Reflective parameter names match JSON keys only when the class keeps
                            // parameter names; otherwise they read arg0, arg1 and so on.
                            if (paramObject.has(parameters[j].getName())) {
                                Object value = paramObject.get(parameters[j].getName());
                                // A blank value or the literal text null counts as missing: the
                                // model is asked to prompt for it and invocation is skipped.
                                if (!NBlankable.isBlank(value.toString()) && !"null".equals(value.toString())) {
                                    args[j] = convertValue(value, paramType);
                                } else {
                                    isReadyToInvoke = false;
                                    String userPrompt = "Pose-moi une question pour collecter l'information suivante : " + parameters[j].getName();
                                    session.addMessage(getUserId(), IASystemRole.USER.getName(), userPrompt);
                                    String msg = getContentJson(generateJsonResponse()).optString("message");
                                    sendMessage(userRefs, msg, messageChannelInfo);
                                }
                            } else {
                                isReadyToInvoke = false;
                                sendMessage(userRefs, "Paramètre manquant : " + parameters[j].getName(), messageChannelInfo);
                            }
                        }
                    }

                    // Invokes only when no parameter was missing; success sends messageField,
                    // failure the generic error text plus the exception message.
                    if (isReadyToInvoke) {
                        try {
                            method.invoke(target, args);
                            sendMessage(userRefs, messageField, messageChannelInfo);
                        } catch (Exception ex) {
                            sendMessage(userRefs, IASystemError.ERROR_MSG.getMessage() + ex.getMessage(), messageChannelInfo);
                        }
                    }
                }
            }
        }
    }

    public void sendMessage(
            List<AppUserRef> userRefs,
            String content,
            MxMessageChannelInfo messageChannelInfo) {
        // Sent as the user at index 0, traced with that user as author and addressed to index 1;
        // with one name-query match these are the found user and the current principal.
        Sudo.runAsUser(userRefs.get(0).getName(), () -> {
            MxMessage mxMessage = new MxMessage();
            mxMessage.setContent(content);
            mxMessage.setChannelId(messageChannelInfo.getChannelId());
            mxMessage.setTrace(new AppTraceInfo(Instant.now(), null, userRefs.get(0), null));
            mxMessage.setRecipientUser(userRefs.get(1));
            messagesModule.sendMessage(mxMessage);
        });
    }

    /**
     * Parses message.content as JSON after stripping a leading ```json fence and a trailing ```
     * fence, so ```json {"category":"message"} ``` yields {"category":"message"}. A missing
     * message or content, or unparsable text, throws IllegalArgumentException with a fixed
     * unavailability notice.
     */
    public static JSONObject getContentJson(JSONObject generatedJson) {
        JSONObject message = generatedJson.optJSONObject("message");
        if (message != null && message.has("content")) {
            String rawContent = message.getString("content")
                    .replaceAll("(?s)^```json\\s*", "")
                    .replaceAll("(?s)\\s*```$", "")
                    .trim();

            try {
                return new JSONObject(rawContent);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Protos AI Assistant n'est pas disponible pour le moment. Veuillez réessayer plus tard.");
            }
        }

        throw new IllegalArgumentException("Protos AI Assistant n'est pas disponible pour le moment. Veuillez réessayer plus tard.");
    }

    /**
     * Values already of the target type pass through; int, long, double, boolean and their
     * wrappers parse the value's text, so 42 becomes 42L for a long and "yes" becomes false for a
     * boolean; String takes toString; other types get the value unchanged. Unparsable numbers
     * throw NumberFormatException.
     */
    private Object convertValue(Object value, Class<?> targetType) {
        if (value == null) return null;

        if (targetType.isAssignableFrom(value.getClass())) return value;

        if (targetType == int.class || targetType == Integer.class) {
            return Integer.parseInt(value.toString());
        } else if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(value.toString());
        } else if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(value.toString());
        } else if (targetType == boolean.class || targetType == Boolean.class) {
            return Boolean.parseBoolean(value.toString());
        } else if (targetType == String.class) {
            return value.toString();
        }

        // Fallback (si non supporté)
        return value;
    }
}
