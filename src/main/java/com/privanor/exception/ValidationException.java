/*
 * Exception type that the services throw when request input is invalid.
 */
package com.privanor.exception;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
