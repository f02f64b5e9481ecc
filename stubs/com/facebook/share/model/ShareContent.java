/* Stand-in for the Facebook SDK: shared content. */
package com.facebook.share.model;

/** Content to share. */
public abstract class ShareContent {
}
