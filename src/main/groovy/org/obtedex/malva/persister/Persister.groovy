/*
 * Keeps sessions as bytes under a session key.
 */
package org.obtedex.malva.persister

interface Persister {

    byte[] read(String key)

    void write(String key, byte... bytes) throws IOException

    void remove(String key) throws IOException
}
