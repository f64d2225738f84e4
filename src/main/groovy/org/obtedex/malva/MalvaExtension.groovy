/*
 * An extension prepares each request binding and is bound under its name as object().
 */
package org.obtedex.malva

interface MalvaExtension<T> extends MalvaConstants {

    T object()

    void prepareBinding(MalvaBinding binding)

    void shutdown()
}
