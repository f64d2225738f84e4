/*
 * Empty ClockEvent type that JobWorker's event-bus subscriber receives and logs.
 */
package org.obtedex.malva.extensions.event.job

import org.obtedex.malva.event.ClockEvent

class JobRefreshEvent implements ClockEvent {

}
