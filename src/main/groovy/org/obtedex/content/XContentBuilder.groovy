/*
 * Builds a JSON object field by field. Byte arrays are written as base64 strings.
 */
package org.obtedex.content

import groovy.json.JsonOutput

/**
 * The first object opened becomes the root; each later one is stored in the currently open object
 * under the name last given to field(name), then becomes the open object itself.
 */
class XContentBuilder {

    private final Deque<Map> objects = new ArrayDeque<>()

    private Map root

    private String fieldName

    XContentBuilder startObject() {
        Map object = [:]
        if (root == null) {
            root = object
        } else {
            objects.peek().put(fieldName, object)
        }
        objects.push(object)
        this
    }

    XContentBuilder startObject(String name) {
        field(name)
        startObject()
    }

    XContentBuilder field(String name) {
        fieldName = name
        this
    }

    XContentBuilder field(String name, Object value) {
        // A byte array is stored as its base64 text so that JsonOutput writes it as a JSON string.
        objects.peek().put(name, value instanceof byte[] ? ((byte[]) value).encodeBase64().toString() : value)
        this
    }

    /**
     * Stores the map under the pending field name as a plain value; unlike startObject it opens
     * nothing, so no endObject follows.
     */
    XContentBuilder map(Map map) {
        field(fieldName, map)
    }

    XContentBuilder endObject() {
        objects.pop()
        this
    }

    String string() {
        JsonOutput.toJson(root)
    }
}
