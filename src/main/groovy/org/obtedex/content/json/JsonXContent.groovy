/*
 * Entry point for JSON content builders.
 */
package org.obtedex.content.json

import org.obtedex.content.XContentBuilder

class JsonXContent {

    static XContentBuilder contentBuilder() {
        new XContentBuilder()
    }
}
