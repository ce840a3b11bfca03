/*
 * Stand-in for the licensing library's AESObfuscator (com.google.android.vending.licensing), which
 * no registry serves. It decodes nothing: the constructor accepts any salt, including an empty one,
 * and unobfuscate always refuses with ValidationException, so the keys asked of it stay null.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Derives no key here; the library builds its AES cipher from these arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        throw new ValidationException("No decoder in this stand-in");
    }
}
