/*
 * Runs the assistant module end to end inside one Spring context, as a fixed user, with the chat
 * and broker HTTP servers from StandInServers. The chat server echoes the last message it
 * receives, so a prompt that is itself JSON becomes the model's answer. answer() builds a response
 * directly, which drives generateProcess without the chat server. The context, the servers, the
 * message store and the contacts call log are shared by all tests, so each test compares counts or
 * the latest entry rather than absolute contents.
 */
package net.obnevex.iaWorker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import net.obnevex.iaWorker.service.impl.entity.IAWorkerService;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.protos.core.infra.common.ref.AppUserRef;
import net.obnevex.protos.core.service.api.util.Sudo;
import net.obnevex.protos.example.ContactsModule;
import net.obnevex.protos.extensions.broker.infra.AppBrokerMessage;
import net.obnevex.protos.host.HostConfig;
import net.obnevex.protos.host.StandInServers;
import net.obnevex.protos.iaworker.infra.model.IASystemError;
import net.obnevex.protos.iaworker.service.api.IAWorkerModule;
import net.obnevex.protos.modules.messages.infra.model.MxMessageChannelInfo;
import net.obnevex.protos.modules.messages.service.impl.InMemoryMxMessagesModule;
import net.obnevex.protos.users.service.impl.InMemoryAppUsersModule;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class IAWorkerModuleTest {

    /**
     * Users looked up by name, who are the sender and the recipient of every message checked here.
     */
    private static final AppUserRef PROTOS = InMemoryAppUsersModule.findByName("protos");
    private static final AppUserRef ALICE = InMemoryAppUsersModule.findByName("alice");

    private static AnnotationConfigApplicationContext context;
    private static HttpServer chat;
    private static HttpServer broker;
    private static IAWorkerModule module;
    private static MxMessageChannelInfo channel;

    /**
     * Order matters here. The chat server address is read from the context's environment, so the
     * context is created first. The broker takes port 8080 because the peek test publishes there.
     * channel is the one between the two users, where every checked message lands.
     */
    @BeforeAll
    static void startHost() throws Exception {
        context = new AnnotationConfigApplicationContext(HostConfig.class);
        chat = StandInServers.startChat(context.getEnvironment().getProperty("protos.chatbot.baseUrl"));
        broker = StandInServers.startBroker(8080);
        module = context.getBean(IAWorkerModule.class);
        channel = context.getBean(InMemoryMxMessagesModule.class).findChannelIdByUsers(PROTOS, ALICE);
    }

    @AfterAll
    static void stopHost() {
        chat.stop(0);
        broker.stop(0);
        context.close();
    }

    /**
     * Runs body with the current user switched for its duration, and Sudo restores the previous
     * user afterwards. The Runnable that Sudo takes cannot throw checked exceptions, so any
     * Throwable, including a failed assertion, is rethrown as AssertionError.
     */
    private static void asAlice(Executable body) {
        Sudo.runAsUser("alice", () -> {
            try {
                body.execute();
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Messages of the shared channel, read anew on each call, so they include messages from
     * earlier tests.
     */
    private static List<String> messages() {
        return context.getBean(InMemoryMxMessagesModule.class).getMessages(channel.getChannelId());
    }

    private static String lastMessage() {
        return messages().get(messages().size() - 1);
    }

    /**
     * System prompts are told apart from other messages by their opening sentence.
     */
    private static List<String> systemPrompts() {
        return messages().stream().filter(m -> m.contains("You are Protos AI Assistant")).toList();
    }

    /**
     * Mimics a chat response, with message.role and message.content holding the answer text, so
     * generateProcess can be fed an answer without a chat round trip.
     */
    private static JSONObject answer(String content) {
        return new JSONObject().put("message", new JSONObject().put("role", "assistant").put("content", content));
    }

    /**
     * Expects one system prompt per conversation. The first prompt after a reset adds it, a second
     * prompt does not, and another reset makes the next prompt add it again.
     */
    @Test
    void promptPrimesTheConversationOnceUntilReset() {
        asAlice(() -> {
            module.resetUserSession(ALICE.getId());
            int before = systemPrompts().size();
            // "Bonjour" is not JSON, so the chat server wraps it into a message-category answer,
            // which the assertion below reads back.
            JSONObject response = module.generateJsonFromPrompt("Bonjour");
            assertEquals(before + 1, systemPrompts().size());
            String systemPrompt = systemPrompts().get(before);
            // The prompt is sent on the channel with the sender prefix and is expected to list
            // allowed method signatures, such as those of ContactsModule.
            assertTrue(systemPrompt.startsWith("protos -> alice: "));
            assertTrue(systemPrompt.contains("addContact(Contact contact)"));
            assertTrue(systemPrompt.contains("removeContact(String name)"));
            assertEquals("{\"category\":\"message\",\"message\":\"Bonjour\"}",
                    response.getJSONObject("message").getString("content"));

            module.generateJsonFromPrompt("Encore");
            assertEquals(before + 1, systemPrompts().size());

            module.resetUserSession(ALICE.getId());
            module.generateJsonFromPrompt("Nouvelle conversation");
            assertEquals(before + 2, systemPrompts().size());
        });
    }

    /**
     * done is the call log of ContactsModule. A call is checked through the log's last entry, and
     * a refusal through the log size staying the same.
     */
    @Test
    void processInvokesAllowedMethodsOrAsksForMissingFields() {
        List<String> done = context.getBean(ContactsModule.class).getDone();
        asAlice(() -> {
            // This call goes through the chat server. The prompt is a JSON object, so it is echoed
            // back as the answer, and addContact runs with the name and email params.
            module.generateProcess(module.generateJsonFromPrompt("{\"category\": \"operations\", \"message\": \"Contact ajouté\","
                    + " \"info\": [{\"method\": \"addContact\", \"params\": {\"name\": \"Bob\", \"email\": \"bob@mail.org\"}}]}"));
            assertEquals("addContact Bob <bob@mail.org>", done.get(done.size() - 1));
            assertEquals("protos -> alice: Contact ajouté", lastMessage());

            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Supprimé\","
                    + " \"info\": [{\"method\": \"removeContact\", \"params\": {\"name\": \"Bob\"}}]}"));
            assertEquals("removeContact Bob", done.get(done.size() - 1));
            assertEquals("protos -> alice: Supprimé", lastMessage());

            // rateContact declares no required fields in its annotation, yet both its params are
            // expected to reach the method.
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Noté\","
                    + " \"info\": [{\"method\": \"rateContact\", \"params\": {\"name\": \"Bob\", \"stars\": 4}}]}"));
            assertEquals("rateContact Bob 4", done.get(done.size() - 1));

            // Each of the four answers below lacks something, so none may reach ContactsModule, as
            // the size check after them confirms.
            int calls = done.size();
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Ajouté\","
                    + " \"info\": [{\"method\": \"addContact\", \"params\": {\"name\": \"Eve\"}}]}"));
            // A name alone fails the name/email required fields of addContact, and the reply lists
            // both fields.
            assertTrue(lastMessage().contains("Voici la liste des champs requis:[name, email]"));
            // A blank name fails like a missing one, and the reply names only the field at fault.
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Supprimé\","
                    + " \"info\": [{\"method\": \"removeContact\", \"params\": {\"name\": \" \"}}]}"));
            assertTrue(lastMessage().endsWith("collecter l'information suivante : name"));
            // JSON null is expected to count as missing, even though the key is present.
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Ajouté\","
                    + " \"info\": [{\"method\": \"addContact\", \"params\": {\"name\": \"Eve\", \"email\": null}}]}"));
            assertTrue(lastMessage().endsWith("collecter l'information suivante : email"));
            // With no params at all, the expected reply names stars.
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"Noté\","
                    + " \"info\": [{\"method\": \"rateContact\"}]}"));
            assertEquals("protos -> alice: Paramètre manquant : stars", lastMessage());
            assertEquals(calls, done.size());

            // A method name absent from the allowed methods gives a reply ending with
            // EXECUTION_ERROR's text.
            module.generateProcess(answer("{\"category\": \"operations\", \"message\": \"x\","
                    + " \"info\": [{\"method\": \"sendRocket\", \"params\": {}}]}"));
            assertEquals("protos -> alice: Method sendRocket n'existe pas " + IASystemError.EXECUTION_ERROR.getMessage(),
                    lastMessage());
        });
    }

    /**
     * Covers the paths of generateProcess that call no method.
     */
    @Test
    void processSendsMessagesErrorsAndRejectsUnknownCategories() {
        asAlice(() -> {
            module.generateProcess(answer("{\"category\": \"message\", \"message\": \"Salut\"}"));
            assertEquals("protos -> alice: Salut", lastMessage());

            int count = messages().size();
            // An error answer sends its message, then one reply per info item. The "param" item
            // sends its description and the other item sends ERROR_MSG, giving three messages in
            // that order.
            module.generateProcess(answer("{\"category\": \"error\", \"message\": \"Impossible\", \"info\": ["
                    + "{\"mode\": \"param\", \"description\": \"Le nom manque\"}, {\"mode\": \"other\"}]}"));
            assertEquals(List.of("protos -> alice: Impossible", "protos -> alice: Le nom manque",
                    "protos -> alice: " + IASystemError.ERROR_MSG.getMessage()), messages().subList(count, count + 3));

            // A category outside the schema's three values ends in ERROR_MSG.
            module.generateProcess(answer("{\"category\": \"poem\", \"message\": \"x\"}"));
            assertEquals("protos -> alice: " + IASystemError.ERROR_MSG.getMessage(), lastMessage());

            // The answer may come wrapped in a json code fence, whose lines are expected to be
            // ignored.
            module.generateProcess(answer("```json\n{\"category\": \"message\", \"message\": \"Clôturé\"}\n```"));
            assertEquals("protos -> alice: Clôturé", lastMessage());

            // Text that is not JSON makes generateProcess throw instead of replying, with
            // DISPO_ERROR's text as the exception message.
            IllegalArgumentException notJson = assertThrows(IllegalArgumentException.class,
                    () -> module.generateProcess(answer("pas du JSON")));
            assertEquals(IASystemError.DISPO_ERROR.getMessage(), notJson.getMessage());
        });
    }

    /**
     * The first user in the list is expected as sender and the second as recipient, matching the
     * sender -> recipient prefix of the stored message.
     */
    @Test
    void sendDeliversFromTheFirstUserToTheSecond() {
        asAlice(() -> module.sendMessage(List.of(PROTOS, ALICE), "Rappel", channel));
        assertEquals("protos -> alice: Rappel", lastMessage());
    }

    @Test
    void peekTakesAPublishedMessageThenGivesAnEmptyResult() throws Exception {
        // Publishes one message to the broker's queue over plain HTTP, which peek must then fetch
        // within its 1000 ms timeout.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8080/broker/publish"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"topic\": \"contacts\", \"body\": \"Bob\"}")).build(),
                HttpResponse.BodyHandlers.discarding());
        IAWorkerService service = context.getBean(IAWorkerService.class);
        NOptional<AppBrokerMessage> message = service.peek(1000);
        assertEquals("contacts", message.get().getTopic());
        assertEquals("Bob", message.get().getBody());
        // The queue is now empty, so the broker waits 100 ms, answers 204, and peek gives an empty
        // result.
        assertFalse(service.peek(100).isPresent());
    }

    /**
     * Builds a second context whose chat URL points at a path the chat server does not serve, so
     * no 200 comes back. The module is expected to throw a RuntimeException with DISPO_ERROR's
     * text.
     */
    @Test
    void chatServerAnsweringNon200GivesDispoError() {
        // A system property takes precedence over the properties file in the environment, so only
        // contexts created while it is set see this URL.
        System.setProperty("protos.chatbot.baseUrl", "http://localhost:11434/api/unknown");
        try (AnnotationConfigApplicationContext other = new AnnotationConfigApplicationContext(HostConfig.class)) {
            IAWorkerModule otherModule = other.getBean(IAWorkerModule.class);
            asAlice(() -> {
                RuntimeException error = assertThrows(RuntimeException.class,
                        () -> otherModule.generateJsonFromPrompt("Bonjour"));
                assertEquals(IASystemError.DISPO_ERROR.getMessage(), error.getMessage());
            });
        } finally {
            // Cleared in finally, so a failure here cannot leak the URL into other tests.
            System.clearProperty("protos.chatbot.baseUrl");
        }
    }
}
