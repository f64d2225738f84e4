/*
 * Random UUIDs in URL-safe base64, usable as IDs and file names.
 */
package org.obtedex.malva.random

import java.nio.ByteBuffer

class UUIDGenerator {

    String getBase64UUID() {
        UUID uuid = UUID.randomUUID()
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        Base64.urlEncoder.withoutPadding().encodeToString(bytes)
    }
}
