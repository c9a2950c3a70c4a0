/*
 * Orders nodes so each node comes after the nodes listed for it in edges, using a depth-first
 * topological sort that rejects cycles.
 */
package graph;

import collection.MapOfLists;

import java.util.ArrayList;
import java.util.HashSet;

import buffer.BoundedBuffer;

public final class DependencyGraph<T> {
    public final BoundedBuffer pool;
    public final MapOfLists<T, ArrayList<T>> edges;
    public final ArrayList<T> sorted;
    public final HashSet<T> seen;

    public DependencyGraph() {
        this.pool = new BoundedBuffer(10);
        this.edges = new MapOfLists();
        this.sorted = new ArrayList();
        this.seen = new HashSet();
    }

    /**
     * Works on the lists passed in, not on the fields of the same names. It recurses into each
     * listed neighbour before appending name, so a->[b], b->[c] yields [c, b, a]. seen holds only
     * the current recursion path, so reaching a node already on it (a->b->a) throws. A node
     * already in sorted returns at once.
     */
    public final void visit(final T name, final ArrayList<T> sorted, final HashSet<T> seen) {
        if (sorted.contains(name)) {
            return;
        }
        if (seen.contains(name)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        seen.add(name);
        final ArrayList<T> edges = this.edges.getOrDefault(name, null);
        if (edges != null) {
            for (int size = edges.size(), i = 0; i < size; ++i) {
                this.visit(edges.get(i), sorted, seen);
            }
        }
        seen.remove(name);
        sorted.add(name);
    }
}
