// Stand-in for the VK API client: the parameters of a request (requests are never sent, see Api).
package com.elvaza.kate.api;

public class Params {
    public Params(String methodName) {}

    public void put(String name, String value) {}
}
