// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: helpers for the data tree. A stored node is an unmodifiable-by-convention Map<String,Object>
// (no empty maps, no nulls) or a String, Long, Double or Boolean leaf; writes copy the maps on the
// written path, so snapshots can share nodes. Also Firebase's ordering and the bean mapping.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked", "rawtypes"})
final class Tree {
    static final Comparator<Map.Entry<String, Object>> KEY_ORDER = (a, b) -> compareKeys(a.getKey(), b.getKey());
    private static final Map<Class<?>, Map<String, AccessibleObject>> GETTERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, AccessibleObject>> SETTERS = new ConcurrentHashMap<>();

    private Tree() {
    }

    /** "/a//b/" -> [a, b]: empty segments are dropped, as Firebase does. */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value at path (null deletes; emptied parents go too). */
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Integer) (int) v : null;
    }

    /** Firebase key order: integer-like keys numerically first, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Firebase value order: null < false < true < numbers < strings < objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    static List<Map.Entry<String, Object>> sorted(Object node, Comparator<Map.Entry<String, Object>> order) {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.sort(order == null ? KEY_ORDER : order);
        return entries;
    }

    /** A value the app writes -> stored form: beans through their getters, lists as "0".."n". */
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole numbers come back as Long, as they do from the server.
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Enum) return ((Enum) o).name();
        Map<String, Object> node = new HashMap<>();
        if (o instanceof Map) {
            // Non-string map keys are turned into strings with String.valueOf here; the Firebase
            // client rejects such maps with an exception.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putChild(node, String.valueOf(e.getKey()), toTree(e.getValue()));
        } else if (o instanceof Collection) {
            // Any Collection, a Set included, is stored here as children keyed "0", "1" and so on,
            // whereas the Firebase client serializes only Lists and throws for other collections.
            int i = 0;
            for (Object item : (Collection<?>) o) putChild(node, String.valueOf(i++), toTree(item));
        } else {
            for (Map.Entry<String, AccessibleObject> p : getters(o.getClass()).entrySet()) {
                putChild(node, p.getKey(), toTree(read(p.getValue(), o)));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        if (value != null) node.put(key, value);
    }

    /** Stored form -> getValue(): fresh HashMaps, and a List where the keys are exactly "0".."n". */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        boolean list = true;
        for (String key : map.keySet()) {
            Integer i = intKey(key);
            // Only keys that fill 0..n-1 exactly make a List here; Firebase also returns a List,
            // with nulls in the gaps, when every key is an integer and the largest is below twice
            // the child count, so {"0": a, "2": b} stays a Map here but reads back as [a, null, b]
            // from Firebase.
            if (i == null || i < 0 || i >= map.size()) {
                list = false;
                break;
            }
        }
        if (list) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) out.add(toPlain(map.get(String.valueOf(i))));
            return out;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** Stored form -> getValue(Class): numeric conversions, maps, lists and beans. */
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (c == Object.class) return toPlain(node);
        if (c == String.class && node instanceof String) return node;
        if ((c == Boolean.class || c == boolean.class) && node instanceof Boolean) return node;
        if (node instanceof Number) {
            Number n = (Number) node;
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Number.class) return n;
        }
        if (c.isEnum() && node instanceof String) return Enum.valueOf((Class) c, (String) node);
        if (node instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.lang.")) {
            Map<String, Object> map = (Map<String, Object>) node;
            Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
                    : new Type[]{Object.class, Object.class};
            if (Map.class.isAssignableFrom(c)) {
                Map<String, Object> out = c.isAssignableFrom(HashMap.class) ? new HashMap<>() : (Map) create(c);
                for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), convert(e.getValue(), args[args.length - 1]));
                return out;
            }
            if (Collection.class.isAssignableFrom(c)) {
                Collection<Object> out = c.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : (Collection) create(c);
                for (Map.Entry<String, Object> e : sorted(map, null)) out.add(convert(e.getValue(), args[0]));
                return out;
            }
            Object bean = create(c);
            Map<String, AccessibleObject> setters = setters(c);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                AccessibleObject p = setters.get(e.getKey());
                // The Firebase mapper logs a warning for a key with no matching setter or field,
                // which this stub does not.
                if (p != null) write(p, bean, e.getValue()); // unknown keys are ignored
            }
            return bean;
        }
        throw new RuntimeException("Failed to convert value of type " + node.getClass().getName() + " to " + c.getName());
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + c.getName() + " does not define a usable no-argument constructor", e);
        }
    }

    /** getX / isX / setX -> property name: prefix stripped, leading upper-case run lower-cased. */
    private static String property(String methodName, int prefix) {
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static boolean isProperty(Field f) {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && !Modifier.isTransient(m);
    }

    // Neither this nor setters reads any annotations, so @Exclude, @PropertyName and
    // @IgnoreExtraProperties change nothing here, unlike the Firebase mapper, which honours them.
    private static Map<String, AccessibleObject> getters(Class<?> type) {
        return GETTERS.computeIfAbsent(type, c -> {
            Map<String, AccessibleObject> out = new HashMap<>();
            for (Field f : c.getFields()) if (isProperty(f)) out.put(f.getName(), f);
            for (Method m : c.getMethods()) {
                String n = m.getName();
                Class<?> r = m.getReturnType();
                if (m.getParameterCount() > 0 || Modifier.isStatic(m.getModifiers()) || m.isBridge()
                        || m.getDeclaringClass() == Object.class || r == void.class) continue;
                if (n.startsWith("get") && n.length() > 3) out.put(property(n, 3), m);
                else if (n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class)) out.put(property(n, 2), m);
            }
            for (AccessibleObject a : out.values()) a.trySetAccessible();
            return out;
        });
    }

    private static Map<String, AccessibleObject> setters(Class<?> type) {
        return SETTERS.computeIfAbsent(type, c -> {
            Map<String, AccessibleObject> out = new HashMap<>();
            for (Field f : c.getFields()) if (isProperty(f) && !Modifier.isFinal(f.getModifiers())) out.put(f.getName(), f);
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if (n.startsWith("set") && n.length() > 3 && m.getParameterCount() == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) out.put(property(n, 3), m);
            }
            for (AccessibleObject a : out.values()) a.trySetAccessible();
            return out;
        });
    }

    private static Object read(AccessibleObject p, Object bean) {
        try {
            return p instanceof Method ? ((Method) p).invoke(bean) : ((Field) p).get(bean);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + bean.getClass().getName(), e);
        }
    }

    private static void write(AccessibleObject p, Object bean, Object node) {
        try {
            if (p instanceof Method) ((Method) p).invoke(bean, convert(node, ((Method) p).getGenericParameterTypes()[0]));
            else ((Field) p).set(bean, convert(node, ((Field) p).getGenericType()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize " + bean.getClass().getName(), e);
        }
    }
}
