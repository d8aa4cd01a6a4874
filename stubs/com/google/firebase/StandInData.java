// Stand-in support for runs and tests here (not part of Firebase): the JSON data file that the
// stand-ins of Firebase's services (Realtime Database, Auth) read. The file is named by the system
// property "standin.data", else the environment variable STANDIN_DATA; none means empty data. The
// setting may list several files or folders (of *.json files), comma-separated: they are merged.
// Shape: { "databases": { "default": {...}, "<url>": {...} }, "accounts": { "<email>": "<password>" } }
package com.google.firebase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInData {
    private static String file; // set by load(); else the setting
    private static JsonObject data;
    private static final List<Runnable> resetHooks = new ArrayList<>();

    private StandInData() {
    }

    /** The top-level section as plain Java (a fresh copy each call), never null. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> section(String name) {
        if (data == null) data = read(file != null ? file : System.getProperty("standin.data", System.getenv("STANDIN_DATA")));
        Object value = toJava(data.get(name));
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    /** Uses the given data file from now on and resets every stand-in that reads it. */
    public static void load(String path) {
        synchronized (StandInData.class) {
            file = path;
        }
        reset();
    }

    /** Drops the loaded data (it is read again on next use) and runs every reset hook. */
    public static void reset() {
        List<Runnable> hooks;
        synchronized (StandInData.class) {
            data = null;
            hooks = new ArrayList<>(resetHooks);
        }
        for (Runnable hook : hooks) hook.run();
    }

    public static synchronized void onReset(Runnable hook) {
        resetHooks.add(hook);
    }

    private static JsonObject read(String paths) {
        JsonObject merged = new JsonObject();
        if (paths == null || paths.isEmpty()) return merged;
        for (String path : paths.split(",")) {
            File f = new File(path.trim());
            File[] files = f.isDirectory() ? f.listFiles((dir, name) -> name.endsWith(".json")) : new File[]{f};
            Arrays.sort(files);
            for (File one : files) {
                try (Reader in = new InputStreamReader(new FileInputStream(one), StandardCharsets.UTF_8)) {
                    merge(merged, JsonParser.parseReader(in).getAsJsonObject());
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read stand-in data file " + one, e);
                }
            }
        }
        return merged;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue());
        }
    }

    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) map.put(x.getKey(), toJava(x.getValue()));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(toJava(x));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        try {
            return Long.parseLong(p.getAsString());
        } catch (NumberFormatException notWhole) {
            return Double.parseDouble(p.getAsString());
        }
    }
}
