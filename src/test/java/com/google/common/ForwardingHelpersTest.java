/*
 * Checks helpers in com.google.common against fixed expectations using Guava's graph and executor
 * types. A single edge a to b gives one neighbour each way. Each callable's string is expected
 * back through get().
 */
package com.google.common;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableSet;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;
import com.google.common.graph.v;
import com.google.common.util.concurrent.D;
import com.google.common.util.concurrent.E;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The first commit's com.google.common helpers forward to Guava's own methods. */
public class ForwardingHelpersTest {

  @Test
  public void helpersForwardToGuava() throws Exception {
    // A directed graph with just the edge a to b, so each node has exactly one neighbour.
    MutableGraph<String> graph = GraphBuilder.directed().build();
    graph.putEdge("a", "b");
    assertEquals(ImmutableSet.of("a"), v.a(graph, "b"));
    assertEquals(ImmutableSet.of("b"), v.b(graph, "a"));
    // The direct executor service runs submitted work on the calling thread.
    assertEquals("done", D.c(MoreExecutors.newDirectExecutorService(), () -> "done").get());
    // listeningDecorator wraps the scheduled executor so it can be handed to Guava code that
    // expects a listening executor.
    assertEquals("later", E.b(MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor()),
        () -> "later", 1, TimeUnit.MILLISECONDS).get());
  }
}
