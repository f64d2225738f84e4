/*
 * Builds a short hexadecimal Adler-32 fingerprint from up to six fixed fields of the event's map.
 */
package org.obtedex.malva.extensions.event.form

import java.util.zip.Adler32
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.malva.event.Event

/**
 * Form event
 */
class FormEvent implements Event {

    private final static Logger log = LogManager.getLogger(FormEvent.class.getName())

    String checksum() {
        def check = new Adler32()
        // Field order is fixed and absent keys are skipped, so the same values always give the
        // same checksum.
        ['uid','tan','source','sourceid','title','year'].each { label ->
            if (map.containsKey(label)) {
                check.update(map.get(label).toString().bytes)
            }
        }
        // No zero padding; an empty map leaves Adler-32 at its initial value 1, giving "1".
        Long.toHexString(check.getValue())
    }


}
