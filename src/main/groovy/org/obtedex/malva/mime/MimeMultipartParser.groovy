/*
 * Splits a MIME multipart body into its parts. Each part has its headers, with lower-case names
 * and the Content-Disposition parameters such as 'name' added, its body and its length. A body
 * that is not multipart has no parts.
 */
package org.obtedex.malva.mime

import java.nio.charset.StandardCharsets
import org.obtedex.content.io.BytesReference

class MimeMultipartParser {

    private final String type

    private final String subType

    private final List<Map> parts = []

    MimeMultipartParser(String contentType, BytesReference body) {
        Map<String, String> contentTypeHeader = parameters(contentType ?: '')
        List<String> types = contentTypeHeader.value.tokenize('/')
        type = types ? types[0].toLowerCase() : null
        subType = types.size() > 1 ? types[1].toLowerCase() : null
        if (type == 'multipart' && contentTypeHeader.boundary && body) {
            // ISO-8859-1 maps each byte to one char, so string positions are byte positions
            String text = new String(body.toBytes(), StandardCharsets.ISO_8859_1)
            String delimiter = '--' + contentTypeHeader.boundary
            int start = text.indexOf(delimiter)
            while (start >= 0 && !text.startsWith('--', start + delimiter.length())) {
                int headersStart = text.indexOf('\r\n', start) + 2
                int end = text.indexOf('\r\n' + delimiter, headersStart)
                int bodyStart = text.indexOf('\r\n\r\n', headersStart)
                if (end < 0 || bodyStart < 0 || bodyStart > end) {
                    break
                }
                parts << part(text.substring(headersStart, bodyStart), text.substring(bodyStart + 4, end))
                start = end + 2
            }
        }
    }

    private static Map part(String headerText, String bodyText) {
        Map headers = [:]
        headerText.readLines().findAll { it.contains(':') }.each { line ->
            int colon = line.indexOf(':')
            String name = line.substring(0, colon).trim().toLowerCase()
            String value = line.substring(colon + 1).trim()
            headers.put(name, value)
            if (name == 'content-disposition') {
                headers.putAll(parameters(value).findAll { k, v -> k != 'value' })
            }
        }
        byte[] bytes = bodyText.getBytes(StandardCharsets.ISO_8859_1)
        [headers: headers, body: new BytesReference(bytes), length: bytes.length]
    }

    /**
     * Splits a header value such as 'form-data; name="file"' into 'value' and its parameters.
     */
    private static Map<String, String> parameters(String header) {
        List<String> fields = header.split(';') as List
        Map<String, String> map = [value: fields[0].trim()]
        fields.tail().findAll { it.contains('=') }.each { field ->
            int eq = field.indexOf('=')
            map.put(field.substring(0, eq).trim().toLowerCase(), field.substring(eq + 1).trim().replaceAll('^"|"$', ''))
        }
        map
    }

    List<Map> parts() {
        parts
    }

    String type() {
        type
    }

    String subType() {
        subType
    }
}
