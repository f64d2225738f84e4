/*
 * Password hashes in the '{sha}' form: base64 of the SHA-1 digest of the UTF-8 bytes.
 */
package org.obtedex.groovy.crypt

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class CryptUtil {

    static String sha(String plaintext) {
        '{sha}' + MessageDigest.getInstance('SHA-1').digest(plaintext.getBytes(StandardCharsets.UTF_8)).encodeBase64()
    }
}
