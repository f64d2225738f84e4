/*
 * A reference to a byte array, such as a request body or a multipart part.
 */
package org.obtedex.content.io

import java.nio.charset.StandardCharsets

class BytesReference {

    private final byte[] bytes

    BytesReference(byte[] bytes) {
        this.bytes = bytes
    }

    String toUtf8() {
        new String(bytes, StandardCharsets.UTF_8)
    }

    byte[] toBytes() {
        bytes
    }

    int length() {
        bytes.length
    }

    boolean asBoolean() {
        bytes.length > 0
    }
}
