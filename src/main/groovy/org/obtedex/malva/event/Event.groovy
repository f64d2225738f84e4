/*
 * An event on the event bus, carrying its data in a map.
 */
package org.obtedex.malva.event

trait Event {

    Map map = [:]
}
