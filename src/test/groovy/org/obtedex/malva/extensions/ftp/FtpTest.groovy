/*
 * Tests the FTP extension against a local FTP server that allows anonymous writes into a temporary
 * folder, checking results directly in that folder on disk. Uploads go through FtpFormDataHandler,
 * using whatever the extension's prepareBinding puts into the binding. list and retrieve are
 * called on the extension directly. startServer must run first, because the static extension
 * points at the port it picks.
 */
package org.obtedex.malva.extensions.ftp

import java.nio.file.Files
import java.nio.file.Paths
import org.apache.ftpserver.FtpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.obtedex.content.io.BytesReference
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.Request
import org.obtedex.malva.Webapp
import org.obtedex.malva.mime.MimeMultipartParserTest
import org.obtedex.malva.security.profile.DefaultUserProfile
import org.obtedex.stubs.FtpServerLauncher

class FtpTest {

    static File home

    static FtpServer server

    static FtpExtension extension

    @BeforeClass
    static void startServer() {
        int port = new ServerSocket(0).withCloseable { it.localPort }
        home = Files.createTempDirectory('ftp').toFile()
        server = FtpServerLauncher.start(port, home)
        // The host setting holds the address and port joined by ':' as one string.
        extension = new FtpExtension('ftp', new Settings([host: '127.0.0.1:' + port]),
                new Webapp('test', new Settings([:]), Paths.get('.')))
    }

    @AfterClass
    static void stopServer() {
        server.stop()
    }

    /**
     * The request's uri, path and params are also set as top-level variables, the way a script
     * binding has them. The profile has no ID, which is the signed-out case.
     */
    static MalvaBinding binding(Map headers, BytesReference body) {
        MalvaBinding binding = new MalvaBinding()
        binding.setVariable('request', new Request(headers: headers, body: body, uri: '/up', path: '/up', params: [:]))
        binding.setVariable('params', [:])
        binding.setVariable('uri', '/up')
        binding.setVariable('path', '/up')
        binding.setVariable('userProfile', new DefaultUserProfile())
        extension.prepareBinding(binding)
        binding
    }

    @Test
    void multipartUploadStoresAcceptedPartsWithFrontMatter() {
        MalvaBinding binding = binding(['content-type': 'multipart/form-data; boundary=B'],
                MimeMultipartParserTest.multipart('B'))
        new FtpFormDataHandler('upload', new Settings([:])).handle(binding)
        List multiparts = binding.getVariable('multiparts') as List
        // Of the two parts, only the file part becomes an entry, with content type
        // application/pdf. Its key is 'docs', the value of the text field named key.
        assert multiparts.size() == 1 && multiparts[0].key == 'docs' && multiparts[0].contenttype == 'application/pdf'
        // The file is stored in a folder named after the key, under the generated id as its file
        // name.
        byte[] stored = new File(home, 'docs/' + multiparts[0].id).bytes
        // ISO-8859-1 maps each byte to exactly one char, so the binary tail decodes without error
        // and char positions equal byte positions.
        String text = new String(stored, 'ISO-8859-1')
        // A stored file begins with a front matter block between '---' lines, holding id, key and
        // later the part's content type. The raw body follows it.
        assert text.startsWith('---\nid: ' + multiparts[0].id + '\nkey: docs\n')
        assert text.contains('\npartcontenttype: application/pdf\n---\n')
        // The last 256 bytes must be the part body unchanged, so nothing may be written after the
        // body.
        assert stored[-256..-1] == MimeMultipartParserTest.BINARY as List
    }

    @Test
    void plainBodyIsUploadedUnderTheFileKeyHeaderOnly() {
        FtpFormDataHandler handler = new FtpFormDataHandler('upload', new Settings([:]))
        // A plain body without an x-file-key header is not stored at all.
        handler.handle(binding([:], new BytesReference('no key'.bytes)))
        assert !new File(home, 'plain').exists()
        handler.handle(binding(['x-file-key': 'plain'], new BytesReference('hello'.bytes)))
        File[] files = new File(home, 'plain').listFiles()
        // With the header, the body follows a front matter that holds only the key. The generated
        // file name is not checked, only that there is exactly one file.
        assert files.length == 1 && files[0].text == '---\nkey: plain\n---\nhello'
    }

    @Test
    void listAndRetrieveReachTheKeyFolder() {
        new File(home, 'list/sub').mkdirs()
        new File(home, 'list/sub/a.txt').text = 'abc'
        // list takes the key folder and a subfolder. Each entry gives the name, the size in bytes
        // (3 for 'abc') and a time.
        List<Map> listing = extension.list(new DefaultUserProfile(), 'list', 'sub') as List<Map>
        assert listing*.name == ['a.txt'] && listing[0].size == 3 && listing[0].time
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        // retrieve writes the file into the stream and returns true. For a missing file it returns
        // false instead of throwing.
        assert extension.retrieve(new DefaultUserProfile(), 'list', 'sub', 'a.txt', out)
        assert out.toString() == 'abc'
        assert !extension.retrieve(new DefaultUserProfile(), 'list', 'sub', 'missing.txt', new ByteArrayOutputStream())
    }
}
