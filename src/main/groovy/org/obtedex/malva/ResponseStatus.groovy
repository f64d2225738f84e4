/*
 * HTTP status codes that Malva answers with.
 */
package org.obtedex.malva

enum ResponseStatus {

    OK(200), UNAUTHORIZED(401), NOT_FOUND(404), INTERNAL_SERVER_ERROR(500)

    private final int code

    ResponseStatus(int code) {
        this.code = code
    }

    int code() {
        code
    }
}
