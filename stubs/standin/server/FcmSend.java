/*
 * Answers push requests by checking each registration id against the tokens held in the in-memory
 * database under cast, so a send succeeds only for tokens the app itself saved, and no message
 * reaches any device.
 */
package standin.server;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loopback stand-in for the legacy push endpoint fcm/send (entryTools' NetworkingApiConnect with
 * flag "Notification"): POST JSON {registration_ids: [...] or to, data, priority, notification?}
 * with header "Authorization: key=<server key>" (missing or empty key: 401). Answers
 * {multicast_id, success, failure, canonical_ids, results}, one result per registration id: a
 * message_id for a token the app keeps (cast/<mob4>/<mob>/ntfy/tkns/vx/<k>, the node
 * CommonMethods.getAllTokens reads), error "NotRegistered" for any other, "MissingRegistration"
 * for an empty one.
 */
class FcmSend implements HttpHandler {

    private static final AtomicLong COUNTER = new AtomicLong();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
            StandInServer.answer(exchange, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        JsonObject request = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
        List<String> ids = new ArrayList<>();
        if (request.has("registration_ids")) {
            for (JsonElement id : request.getAsJsonArray("registration_ids")) ids.add(id.isJsonNull() ? "" : id.getAsString());
        } else if (request.has("to")) {
            ids.add(request.get("to").getAsString());
        }
        Set<String> known = knownTokens();
        long multicastId = System.currentTimeMillis() * 1000 + COUNTER.incrementAndGet() % 1000;
        int success = 0;
        List<Object> results = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> result = new LinkedHashMap<>();
            if (id.isEmpty()) {
                result.put("error", "MissingRegistration");
            } else if (known.contains(id)) {
                result.put("message_id", "0:" + multicastId + "%" + COUNTER.incrementAndGet());
                success++;
            } else {
                result.put("error", "NotRegistered");
            }
            results.add(result);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("multicast_id", multicastId);
        response.put("success", success);
        response.put("failure", ids.size() - success);
        // Always 0 in this stub, unlike FCM, which reports a canonical id when a newer token
        // replaces the one sent.
        response.put("canonical_ids", 0);
        response.put("results", results);
        StandInServer.answer(exchange, 200, response);
    }

    private static Set<String> knownTokens() {
        Set<String> tokens = new HashSet<>();
        for (Object prefix : StandInServer.children(FirebaseDatabase.getInstance().standInValue("cast")).values()) {
            for (Object person : StandInServer.children(prefix).values()) {
                Object vx = StandInServer.children(StandInServer.children(StandInServer.children(person).get("ntfy")).get("tkns")).get("vx");
                for (Object token : StandInServer.children(vx).values()) {
                    if (token != null) tokens.add(token.toString());
                }
            }
        }
        return tokens;
    }
}
