/*
 * Keeps each user's chat history in memory as a JSON array of role/content messages. The array is
 * created on the user's first add and dropped on reset.
 */
package net.obnevex.iaWorker.service.impl.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class IAWorkerSessionService {

    private final Map<String, JSONArray> histories = new ConcurrentHashMap<>();

    public boolean hasHistory(String userId) {
        return histories.containsKey(userId);
    }

    public void addMessage(String userId, String role, String content) {
        JSONObject message = new JSONObject();
        message.put("role", role);
        message.put("content", content);
        // computeIfAbsent creates the array only for the user's first message, and later messages
        // append in call order.
        histories.computeIfAbsent(userId, id -> new JSONArray()).put(message);
    }

    public JSONArray getHistory(String userId) {
        // An unknown user gets a new empty array that is not stored, so anything added to it is
        // not kept.
        return histories.getOrDefault(userId, new JSONArray());
    }

    public void resetSession(String userId) {
        histories.remove(userId);
    }
}
