/*
 * Returns the predecessors (a) or successors (b) of a Graph node.
 */
package com.google.common.graph;

public abstract class v {
  public static Iterable a(Graph graph, Object node) {
    return graph.predecessors(node);
  }

  public static Iterable b(Graph graph, Object node) {
    return graph.successors(node);
  }
}
