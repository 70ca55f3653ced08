/*
 * Exception for failed TCIA API requests; the constructors differ only in how they build the
 * message.
 */
package edu.emory.bmi.tcia.api.utils;

/**
 * Raised when a TCIA API request cannot be made or is answered with an error. The message names
 * the uri or base URL concerned and the reason.
 */
public class TCIAClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public TCIAClientException(String message) {
        super(message);
    }

    public TCIAClientException(String uri, String message) {
        super(message + " : " + uri);
    }

    public TCIAClientException(Exception cause, String baseUrl) {
        // Only this form chains the cause, and it also copies the cause's toString into the text.
        super("Request to " + baseUrl + " failed : " + cause, cause);
    }
}
