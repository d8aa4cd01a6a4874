package standin.server;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback stand-in for the cloud function assetGetLocAndTyp (AssetActivity through myapi):
 * POST form field grpKey. Answers [types, locations], each a list of {id, nm}: locations from
 * assetLoc/<biz>/<grpKey>/<id>/nm (the node AssetActivity.getLocationList reads), types from
 * assetTyp/<biz>/<grpKey>/<id>/nm; the business is the one whose assetLoc holds the group. A
 * numeric key is sent as a number, as the app reads the id as a number. An unknown group gets
 * two empty lists.
 */
class AssetLocAndTyp implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String grpKey = StandInServer.form(StandInServer.body(exchange)).get("grpKey");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        List<Object> types = new ArrayList<>(), locations = new ArrayList<>();
        if (grpKey != null && !grpKey.isEmpty()) {
            for (Map.Entry<String, Object> biz : StandInServer.children(db.standInValue("assetLoc")).entrySet()) {
                Object group = StandInServer.children(biz.getValue()).get(grpKey);
                if (group != null) {
                    locations = idNames(group);
                    types = idNames(db.standInValue("assetTyp/" + biz.getKey() + "/" + grpKey));
                    break;
                }
            }
        }
        StandInServer.answer(exchange, 200, Arrays.asList(types, locations));
    }

    private static List<Object> idNames(Object node) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : StandInServer.children(node).entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", e.getKey().matches("-?\\d{1,18}") ? (Object) Long.parseLong(e.getKey()) : e.getKey());
            item.put("nm", StandInServer.children(e.getValue()).get("nm"));
            list.add(item);
        }
        return list;
    }
}
