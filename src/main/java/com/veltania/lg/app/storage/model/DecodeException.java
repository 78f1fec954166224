/*
 * Checked exception for a failed action decode; getEncoded returns the string passed with the
 * message, or null when the exception was built from a cause.
 */
package com.veltania.lg.app.storage.model;

public class DecodeException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public static String INCORRECT_ENCODED_STRING = "Incorrect endoded string";
    public static final String INCORRECT_ZIP_DATA = "Encoded string is packed to zip incorrectly";

    private String encoded;

    public DecodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DecodeException(String detailMessage, String encoded) {
        super(detailMessage);
        this.encoded = encoded;
    }

    public String getEncoded() {
        return encoded;
    }
}
