/*
 * Immutable settings with flat, dot-separated keys. Nested JSON objects are flattened into keys
 * such as 'elasticsearch.cluster', while JSON arrays are kept as lists.
 */
package org.obtedex.content.settings

import groovy.json.JsonSlurper

class Settings {

    private final Map<String, Object> map

    Settings(Map<String, Object> map) {
        this.map = map
    }

    static Builder settingsBuilder() {
        new Builder()
    }

    String get(String key) {
        map.get(key)?.toString()
    }

    String get(String key, String defaultValue) {
        String value = get(key)
        value != null ? value : defaultValue
    }

    String[] getAsArray(String key) {
        Object value = map.get(key)
        value == null ? new String[0] : (value instanceof List ? value*.toString() : [value.toString()]) as String[]
    }

    Boolean getAsBoolean(String key, Boolean defaultValue) {
        String value = get(key)
        value != null ? Boolean.parseBoolean(value) : defaultValue
    }

    Integer getAsInt(String key, Integer defaultValue) {
        String value = get(key)
        value != null ? Integer.parseInt(value) : defaultValue
    }

    /**
     * The group under the given prefix, with the prefix stripped from its keys.
     */
    Settings getAsSettings(String prefix) {
        String p = prefix + '.'
        new Settings(map.findAll { k, v -> k.startsWith(p) }.collectEntries { k, v -> [k.substring(p.length()), v] })
    }

    /**
     * The settings nested again, one map level for each dot of a key.
     */
    Map<String, Object> getAsStructuredMap() {
        Map<String, Object> structured = [:]
        map.each { String k, v ->
            Map m = structured
            List<String> names = k.tokenize('.')
            names.init().each { name -> m = m.computeIfAbsent(name) { [:] } as Map }
            m.put(names.last(), v)
        }
        structured
    }

    static class Builder {

        private final Map<String, Object> map = [:]

        Builder loadFromStream(String resourceName, InputStream input) {
            flatten('', new JsonSlurper().parse(input, 'UTF-8') as Map)
            this
        }

        private void flatten(String prefix, Map m) {
            m.each { k, v ->
                if (v instanceof Map) {
                    flatten(prefix + k + '.', v)
                } else {
                    map.put(prefix + k, v)
                }
            }
        }

        Settings build() {
            new Settings(new LinkedHashMap(map))
        }
    }
}
