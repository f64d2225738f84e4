/*
 * Pins the exact output for one known input, so any change to the digest, the encoding or the
 * {sha} prefix fails here; MalvaTest and ElasticsearchTest store passwords in this same form.
 */
package org.obtedex.groovy.crypt

import org.junit.Test

class CryptUtilTest {

    @Test
    void shaIsBase64OfSha1() {
        assert CryptUtil.sha('password') == '{sha}W6ph5Mm5Pz8GgiULbPgzG37mj9g='
    }
}
