/*
 * The binding of one request: scripts, extensions and handlers share its variables.
 */
package org.obtedex.malva

class MalvaBinding extends Binding {
}
