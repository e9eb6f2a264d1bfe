// Stand-in for the Facebook SDK's Sharer (not the real SDK): the result of a finished share.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
