/*
 * An HTTP response: what scripts write, its status and, once sent, its length.
 */
package org.obtedex.malva

class Response {

    ByteArrayOutputStream bytesStreamOutput = new ByteArrayOutputStream()

    ResponseStatus responseStatus = ResponseStatus.OK

    long length
}
