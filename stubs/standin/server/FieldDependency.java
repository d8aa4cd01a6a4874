package standin.server;

import com.google.firebase.database.FirebaseDatabase;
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

/**
 * Loopback stand-in for the cloud function getFieldDependency (CustomFieldsToDb.setDep through
 * customfields' NetworkingApiConnect): POST JSON {bId, gId, mod}. Answers the option-dependency
 * tree of the module's fields as rows [{id, pId, fId, optId, optNm, module}], the FieldsOptDep rows
 * FieldDepAsync walks: a root row (pId 0) per option of each field that has dependants and is not
 * itself dependent, and under a row for option O of field F one row per option that picking O
 * offers in a dependent field D, and so on down.
 * Computed from the field definitions at field/<bId>/<gId>/mods/<mod>/<fieldId> (nested fields
 * under f/ too): opt/<optId>/val names an option, dep (true) marks a dependent field, and
 * depRef/<D>/<O>/<optId of D> = true says which options of D picking O offers (CustomFieldsToDb
 * reads only the depRef keys). A row id is a stable hash of the module and the option chain, so
 * rows of different modules don't collide in the local table.
 */
class FieldDependency implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
        String bId = request.get("bId").getAsString(), gId = request.get("gId").getAsString(), mod = request.get("mod").getAsString();
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : StandInServer.children(FirebaseDatabase.getInstance()
                .standInValue("field/" + bId + "/" + gId + "/mods/" + mod)).entrySet()) {
            fields.put(field.getKey(), StandInServer.children(field.getValue()));
            for (Map.Entry<String, Object> nested : StandInServer.children(StandInServer.children(field.getValue()).get("f")).entrySet())
                fields.put(nested.getKey(), StandInServer.children(nested.getValue()));
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : fields.entrySet()) {
            if (Boolean.TRUE.equals(field.getValue().get("dep")) || !field.getValue().containsKey("depRef")) continue;
            for (String optId : StandInServer.children(field.getValue().get("opt")).keySet()) {
                Set<String> path = new HashSet<>();
                path.add(field.getKey());
                addRow(rows, fields, mod, field.getKey(), optId, 0, mod, path);
            }
        }
        StandInServer.answer(exchange, 200, rows);
    }

    /** Adds the row for option optId of field fId, then the rows of the options it offers. */
    private static void addRow(List<Object> rows, Map<String, Map<String, Object>> fields, String mod, String fId,
                               String optId, int pId, String chain, Set<String> path) {
        chain = chain + "|" + fId + ":" + optId;
        int id = chain.hashCode() & 0x7fffffff;
        if (id == 0) id = 1;
        Map<String, Object> field = fields.get(fId);
        Object optNm = field == null ? null : StandInServer.children(StandInServer.children(field.get("opt")).get(optId)).get("val");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("pId", pId);
        row.put("fId", fId);
        row.put("optId", optId);
        row.put("optNm", optNm == null ? optId : optNm.toString());
        row.put("module", mod);
        rows.add(row);
        if (field == null) return;
        for (Map.Entry<String, Object> dep : StandInServer.children(field.get("depRef")).entrySet()) {
            // A field already on this chain is not entered again, so a cycle in the data ends here.
            if (path.contains(dep.getKey())) continue;
            for (String depOptId : StandInServer.children(StandInServer.children(dep.getValue()).get(optId)).keySet()) {
                Set<String> depPath = new HashSet<>(path);
                depPath.add(dep.getKey());
                addRow(rows, fields, mod, dep.getKey(), depOptId, id, chain, depPath);
            }
        }
    }
}
