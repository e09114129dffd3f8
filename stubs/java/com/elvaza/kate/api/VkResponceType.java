// Stand-in for the VK API client: the kinds of answer a request gives.
package com.elvaza.kate.api;

public enum VkResponceType {
    USERNAME
}
