/*
 * An HTTP request: header names in lower case, remote address as '/ip:port'.
 */
package org.obtedex.malva

import org.obtedex.content.io.BytesReference

class Request {

    Map<String, String> headers

    BytesReference body

    String remoteAddress

    String method

    String uri

    String path

    Map params
}
