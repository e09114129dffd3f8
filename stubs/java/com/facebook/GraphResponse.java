// Stand-in for the Facebook SDK: the answer of a Graph request, always an error here.
package com.facebook;

public class GraphResponse {
    @Override
    public String toString() {
        return "{Response: error: Facebook is not available}";
    }
}
