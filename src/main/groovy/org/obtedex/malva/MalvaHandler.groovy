/*
 * A handler works on the binding of a request, before the script or after the response.
 */
package org.obtedex.malva

interface MalvaHandler extends MalvaConstants {

    void handle(MalvaBinding binding)
}
