/*
 * Declares an empty Event type whose only member is a static class logger.
 */
package org.obtedex.malva.extensions.event.converter

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.malva.event.Event

class ConverterEvent implements Event {

    private static final transient Logger log = LogManager.getLogger(ConverterEvent.class.name)

}
