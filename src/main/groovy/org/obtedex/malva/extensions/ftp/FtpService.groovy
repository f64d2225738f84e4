/*
 * FTP access for one extension: upload with front matter, folder listing and file retrieval,
 * each over its own connection to the configured host.
 */
package org.obtedex.malva.extensions.ftp

import java.nio.charset.StandardCharsets
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPClientConfig
import org.obtedex.content.io.BytesReference
import org.obtedex.content.settings.Settings
import org.obtedex.malva.Webapp
import org.obtedex.malva.random.UUIDGenerator
import org.obtedex.malva.security.profile.UserProfile

class FtpService implements FtpConstants {

    private static final UUIDGenerator uuidGenerator = new UUIDGenerator()

    final Settings settings

    final Webapp webapp

    FtpService(Settings settings, Webapp webapp) {
        this.settings = settings
        this.webapp = webapp
    }

    /**
     * A host setting such as 'ftp.example:2121' gives host and port; a bare host uses the FTP
     * default port. Every call opens a connection, logs in, switches to passive binary mode, runs
     * the action and returns its result.
     */
    private Object withClient(Closure action) {
        List<String> hostAndPort = settings.get(FTP_HOST_PARAMETER, 'localhost').tokenize(':')
        FTPClient client = new FTPClient()
        FTPClientConfig config = new FTPClientConfig()
        config.serverTimeZoneId = settings.get(FTP_TIMEZONE_PARAMETER, 'UTC')
        client.configure(config)
        client.connect(hostAndPort[0], hostAndPort.size() > 1 ? hostAndPort[1] as int : FTP.DEFAULT_PORT)
        try {
            if (!client.login(settings.get('user', 'anonymous'), settings.get('password', 'anonymous@'))) {
                throw new IOException('FTP login failed: ' + client.replyString)
            }
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            action(client)
        } finally {
            // The connection is closed in finally, so it also ends when the login or the action
            // throws.
            client.disconnect()
        }
    }

    /**
     * Stores the part body as '<key>/<id>' behind a front matter of every other entry.
     */
    String uploadWithFrontMatter(UserProfile userProfile, Map map) {
        // A new random id is used only when the map has none.
        String id = map.id ?: uuidGenerator.base64UUID
        // Every entry except the part body becomes a 'name: value' line between two '---' lines;
        // for example, key 'k' and name 'a.txt' give '---\nkey: k\nname: a.txt\n---\n', followed
        // by the body bytes.
        String frontMatter = '---\n' + map.findAll { k, v -> k != 'partbody' }.collect { k, v -> "${k}: ${v}\n" }.join() + '---\n'
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        out.write(frontMatter.getBytes(StandardCharsets.UTF_8))
        Object body = map.partbody
        // A BytesReference body is written as its raw bytes; any other body is written as its
        // UTF-8 text.
        out.write(body instanceof BytesReference ? body.toBytes() : body.toString().getBytes(StandardCharsets.UTF_8))
        withClient { FTPClient client ->
            client.makeDirectory(map.key as String)
            if (!client.storeFile(map.key + '/' + id, new ByteArrayInputStream(out.toByteArray()))) {
                throw new IOException('FTP upload failed: ' + client.replyString)
            }
        }
        id
    }

    /**
     * A null or empty path lists the folder '<key>/'. Each entry gives name, size and the Date of
     * its timestamp, or null when the server sends none.
     */
    List<Map> list(UserProfile userProfile, String key, String path) {
        withClient { FTPClient client ->
            client.listFiles(key + '/' + (path ?: '')).collect { [name: it.name, size: it.size, time: it.timestamp?.time] }
        } as List<Map>
    }

    /**
     * Empty or null parts are left out of the path, so key 'k', a null path and name 'f' retrieve
     * 'k/f'. The result is false when the server does not deliver the file.
     */
    boolean retrieve(UserProfile userProfile, String key, String path, String name, OutputStream outputStream) {
        withClient { FTPClient client ->
            client.retrieveFile([key, path, name].findAll().join('/'), outputStream)
        }
    }
}
