/*
 * Tests MimeMultipartParser and builds the multipart body that the Elasticsearch and FTP tests
 * also upload. The body has a text field named key with value docs and a file part a.pdf whose
 * body is every byte value from 0 to 255. The parser takes the Content-Type header text and the
 * body, and the tests show parts only when the type is multipart and a boundary is given.
 */
package org.obtedex.malva.mime

import org.junit.Test
import org.obtedex.content.io.BytesReference

class MimeMultipartParserTest {

    /**
     * Covers all 256 byte values, including CR, LF and '-', so reading the body as text or
     * stopping at a line break would show up. Values from 128 up wrap to negative bytes.
     */
    static final byte[] BINARY = (0..255).collect { it as byte } as byte[]

    static BytesReference multipart(String boundary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        // Lines end in CRLF, and the empty line ends the headers of each part.
        out << "--${boundary}\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\ndocs\r\n"
        out << "--${boundary}\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.pdf\"\r\n" +
                "Content-Type: application/pdf\r\n\r\n"
        out.write(BINARY)
        // The CRLF before the closing delimiter belongs to the delimiter, not the body, so the
        // file part stays exactly 256 bytes.
        out << "\r\n--${boundary}--\r\n"
        new BytesReference(out.toByteArray())
    }

    @Test
    void partsCarryHeadersDispositionParametersAndExactBytes() {
        MimeMultipartParser parser = new MimeMultipartParser('multipart/form-data; boundary=XyZ', multipart('XyZ'))
        assert parser.type() == 'multipart' && parser.subType() == 'form-data'
        List<Map> parts = parser.parts()
        assert parts.size() == 2
        // Disposition parameters such as name and filename are found among the part's headers.
        // Header names are lower case, and a part without Content-Type has no content-type key.
        assert parts[0].headers.name == 'key' && !parts[0].headers.containsKey('content-type')
        assert parts[0].body.toUtf8() == 'docs'
        assert parts[1].headers.name == 'file' && parts[1].headers.filename == 'a.pdf'
        assert parts[1].headers.'content-type' == 'application/pdf'
        assert parts[1].body.toBytes() == BINARY && parts[1].length == 256
    }

    @Test
    void bodyWithoutMultipartContentTypeHasNoParts() {
        MimeMultipartParser untyped = new MimeMultipartParser(null, multipart('XyZ'))
        assert untyped.parts().isEmpty() && untyped.type() == null
        MimeMultipartParser plain = new MimeMultipartParser('text/plain', multipart('XyZ'))
        assert plain.parts().isEmpty() && plain.type() == 'text' && plain.subType() == 'plain'
        // Without a boundary parameter no parts are found, even for a multipart type.
        assert new MimeMultipartParser('multipart/form-data', multipart('XyZ')).parts().isEmpty()
    }
}
