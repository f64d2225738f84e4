/*
 * An event that the clock posts at an interval.
 */
package org.obtedex.malva.event

trait ClockEvent extends Event {
}
