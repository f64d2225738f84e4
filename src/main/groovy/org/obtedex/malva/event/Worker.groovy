/*
 * A worker subscribes to events on a webapp's event bus.
 */
package org.obtedex.malva.event

import org.obtedex.content.settings.Settings
import org.obtedex.malva.Webapp

interface Worker {

    void setSettings(Settings settings)

    void setWebapp(Webapp webapp)
}
