/*
 * Holds the single global Dagger ObjectGraph. init must run before graph is read, and every later
 * call replaces the graph.
 */
package de.evrizo.im.injection;

import dagger.ObjectGraph;

public class Injector {
    public static ObjectGraph graph;

    public static void init(Object... modules) {
        graph = ObjectGraph.create(modules);
    }
}
