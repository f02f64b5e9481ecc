/* Stand-in for the Facebook SDK: its error. */
package com.facebook;

/** An error of the SDK. */
public class FacebookException extends RuntimeException {
}
