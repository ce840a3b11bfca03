/*
 * Stand-in for the licensing library's ValidationException (com.google.android.vending.licensing),
 * which no registry serves: thrown by the AESObfuscator stand-in.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
