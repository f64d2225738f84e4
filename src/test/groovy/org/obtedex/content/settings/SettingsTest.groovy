/*
 * Checks how Settings reads JSON text. Nested objects become dotted keys, arrays stay lists, and a
 * group view drops its prefix and sees only the keys under it.
 */
package org.obtedex.content.settings

import org.junit.Test

class SettingsTest {

    private static Settings load(String json) {
        Settings.settingsBuilder().loadFromStream('.json', new ByteArrayInputStream(json.bytes)).build()
    }

    @Test
    void nestedJsonIsFlattenedAndArraysStayLists() {
        Settings settings = load('{"http":{"host":"h","port":8081},"hosts":["a:1","b"],"on":true}')
        assert settings.get('http.host') == 'h'
        assert settings.getAsInt('http.port', 0) == 8081
        // A missing key gives an empty array rather than null, so a caller can loop over the
        // result without checking it first.
        assert settings.getAsArray('hosts') == ['a:1', 'b'] as String[]
        assert settings.getAsArray('none').length == 0
        assert settings.getAsBoolean('on', false)
        assert settings.get('http.none', 'd') == 'd'
        // The structured map rebuilds the nesting from the flat keys and keeps the port as a
        // number and the flag as a boolean.
        assert settings.getAsStructuredMap() == [http: [host: 'h', port: 8081], hosts: ['a:1', 'b'], on: true]
    }

    @Test
    void groupStripsItsPrefixAndKeepsOnlyItsKeys() {
        Settings settings = load('{"webapps":{"app":{"root":"r","extensions":{"ftp":{"class":"C"}}},"apps":{"root":"x"}}}')
        Settings app = settings.getAsSettings('webapps.app')
        assert app.get('root') == 'r'
        assert app.getAsSettings('extensions.ftp').get('class') == 'C'
        // 'apps' starts with the same letters as 'app' but is a sibling key, so the group must
        // match whole key segments, not a plain string prefix.
        assert app.getAsStructuredMap().keySet() == ['root', 'extensions'] as Set
    }
}
