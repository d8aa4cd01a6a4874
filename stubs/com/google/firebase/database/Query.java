// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: a location plus an order (key, or a child path), an optional equalTo and a limit.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final List<String> orderBy; // child path; null orders by key
    private final boolean hasEqual;
    private final Object equal;
    private final int limit; // 0: none
    private final boolean fromLast;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, false, null, 0, false);
    }

    private Query(FirebaseDatabase db, List<String> path, List<String> orderBy, boolean hasEqual, Object equal,
                  int limit, boolean fromLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.hasEqual = hasEqual;
        this.equal = equal;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    public Query orderByChild(String childPath) {
        // Calling orderByChild or orderByKey again only replaces the order here, whereas the
        // Firebase client throws IllegalArgumentException when orderBy calls are combined.
        return new Query(db, path, Tree.split(childPath), hasEqual, equal, limit, fromLast);
    }

    public Query orderByKey() {
        return new Query(db, path, null, hasEqual, equal, limit, fromLast);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, true, value, limit, fromLast);
    }

    public Query equalTo(boolean value) {
        return new Query(db, path, orderBy, true, value, limit, fromLast);
    }

    public Query limitToFirst(int n) {
        // A second limit call replaces the first here, and an n of zero or below means no limit
        // because result only applies limit > 0; the Firebase client throws
        // IllegalArgumentException for a non-positive limit and for a limit already set.
        return new Query(db, path, orderBy, hasEqual, equal, n, false);
    }

    public Query limitToLast(int n) {
        return new Query(db, path, orderBy, hasEqual, equal, n, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    /** Removes the listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    Comparator<Map.Entry<String, Object>> order() {
        if (orderBy == null) return Tree.KEY_ORDER;
        return (a, b) -> {
            int c = Tree.compareValues(Tree.at(a.getValue(), orderBy), Tree.at(b.getValue(), orderBy));
            return c != 0 ? c : Tree.compareKeys(a.getKey(), b.getKey());
        };
    }

    /** The node this query sees in the tree: the location's node, or its matching children in order. */
    Object result(Object root) {
        Object node = Tree.at(root, path);
        if (!hasEqual && limit == 0) return node;
        List<Map.Entry<String, Object>> matches = new ArrayList<>();
        for (Map.Entry<String, Object> e : Tree.sorted(node, order())) {
            Object v = orderBy == null ? e.getKey() : Tree.at(e.getValue(), orderBy);
            if (!hasEqual || Tree.compareValues(v, equal) == 0) matches.add(e);
        }
        if (limit > 0 && matches.size() > limit) {
            matches = fromLast ? matches.subList(matches.size() - limit, matches.size()) : matches.subList(0, limit);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : matches) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }
}
