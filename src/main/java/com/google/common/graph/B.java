/*
 * Returns the predecessors (a) or successors (b) of a node in a Network.
 */
package com.google.common.graph;

public abstract class B {
  public static Iterable a(Network network, Object node) {
    return network.predecessors(node);
  }

  public static Iterable b(Network network, Object node) {
    return network.successors(node);
  }
}
