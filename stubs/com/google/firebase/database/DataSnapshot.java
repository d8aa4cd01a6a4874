// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: an immutable view of a node at one moment; children iterate in the query's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final Comparator<Map.Entry<String, Object>> order; // null: key order

    DataSnapshot(DatabaseReference ref, Object node, Comparator<Map.Entry<String, Object>> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    /** Never null: a missing path gives a snapshot that does not exist. */
    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Tree.at(node, Tree.split(path)), null);
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Tree.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Tree.convert(node, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : Tree.sorted(node, order)) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public boolean hasChild(String path) {
        return Tree.at(node, Tree.split(path)) != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
