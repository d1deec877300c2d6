/*
 * Returns the predecessors (a) or successors (b) of a node in a ValueGraph.
 */
package com.google.common.graph;

public abstract class G {
  public static Iterable a(ValueGraph graph, Object node) {
    return graph.predecessors(node);
  }

  public static Iterable b(ValueGraph graph, Object node) {
    return graph.successors(node);
  }
}
