/*
 * A web application: its name, settings, script root folder and extensions by name.
 */
package org.obtedex.malva

import java.nio.file.Path
import org.obtedex.content.settings.Settings

class Webapp {

    private final String name

    private final Settings settings

    private final Path root

    private final Map<String, MalvaExtension> extensions = [:]

    Webapp(String name, Settings settings, Path root) {
        this.name = name
        this.settings = settings
        this.root = root
    }

    String name() {
        name
    }

    Settings settings() {
        settings
    }

    Path root() {
        root
    }

    Map<String, MalvaExtension> extensions() {
        extensions
    }
}
