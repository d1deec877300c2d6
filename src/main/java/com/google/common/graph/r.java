package com.google.common.graph;

public abstract class r {
  public static Iterable a(BaseGraph graph, Object node) {
    return graph.predecessors_2(node);
  }

  public static Iterable b(BaseGraph graph, Object node) {
    return graph.successors_2(node);
  }
}
