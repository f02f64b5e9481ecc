/* Stand-in for the Facebook SDK: the sharer. */
package com.facebook.share;

/** Shares content. */
public interface Sharer {

    /** The result of a share. */
    final class Result {
    }
}
