/* Stand-in for the Facebook SDK (not served): a failed login. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
