package com.google.common.graph;

public abstract class r {
  public static Iterable a(BaseGraph graph, Object node) {
    return graph.predecessors(node);
  }

  public static Iterable b(BaseGraph graph, Object node) {
    return graph.successors(node);
  }
}
