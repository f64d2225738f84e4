/*
 * Runs the whole server end to end over HTTP. An embedded search node holds one credentials
 * document, and Malva starts from the shipped example settings with free ports. start must run
 * before any test because it fills the static node, malva and base fields. stop shuts Malva down
 * before the node it is connected to.
 */
package org.obtedex.malva

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.elasticsearch.node.Node
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.obtedex.content.settings.Settings
import org.obtedex.groovy.crypt.CryptUtil
import org.obtedex.stubs.ElasticsearchNode

class MalvaTest {

    static Node node

    static Malva malva

    static String base

    @BeforeClass
    static void start() {
        // Binding port 0 and closing the socket at once yields a free port. The transport port is
        // kept in a variable because Malva's settings must point at it too.
        int transportPort = new ServerSocket(0).withCloseable { it.localPort }
        node = ElasticsearchNode.start('elasticsearch', null, new ServerSocket(0).withCloseable { it.localPort }, transportPort)
        // alice's password is stored in the {sha} form, while the sign-in test sends the plain
        // 'secret'. setRefresh(true) makes the document searchable before Malva starts.
        node.client().prepareIndex('.webappcredentials', 'credentials', 'alice')
                .setSource([password: CryptUtil.sha('secret')]).setRefresh(true).get()
        // Only the HTTP port and the cluster hosts of the example settings are replaced. The path
        // is relative, so the tests must run from the project root.
        Map example = new JsonSlurper().parse(new File('example/settings.json')) as Map
        example.http.port = new ServerSocket(0).withCloseable { it.localPort }
        example.elasticsearch.hosts = ['127.0.0.1:' + transportPort]
        malva = new Malva(Settings.settingsBuilder().loadFromStream('.json',
                new ByteArrayInputStream(JsonOutput.toJson(example).bytes)).build())
        malva.start()
        base = 'http://127.0.0.1:' + example.http.port
    }

    @AfterClass
    static void stop() {
        malva.stop()
        node.close()
    }

    /**
     * Opening the connection sends nothing yet. The request goes out when a test first reads the
     * response code, a header or the stream, so headers must be set here.
     */
    static HttpURLConnection get(String path, Map<String, String> headers = [:]) {
        HttpURLConnection connection = new URL(base + path).openConnection() as HttpURLConnection
        headers.each { k, v -> connection.setRequestProperty(k, v) }
        connection
    }

    @Test
    void scriptAnswersOverHttp() {
        assert get('/app/').inputStream.text == 'Hello guest'
        assert get('/app/missing').responseCode == 404
        // Only the first four bytes are compared, which are the PDF file signature, so the rest of
        // the generated document does not matter.
        assert new String(get('/app/hello?name=Ann').inputStream.bytes, 0, 4) == '%PDF'
    }

    @Test
    void signInMakesSessionCookieUntilLogout() {
        assert get('/secure/').responseCode == 401
        assert get('/secure/', [Authorization: 'Basic ' + 'alice:wrong'.bytes.encodeBase64()]).responseCode == 401
        HttpURLConnection signIn = get('/secure/', [Authorization: 'Basic ' + 'alice:secret'.bytes.encodeBase64()])
        assert signIn.inputStream.text == 'Hello alice'
        // Only the name=value pair before the first ';' is sent back, dropping cookie attributes
        // such as the path.
        String cookie = signIn.getHeaderField('Set-Cookie').tokenize(';')[0]
        assert get('/secure/', [Cookie: cookie]).inputStream.text == 'Hello alice'
        assert get('/secure/logout', [Cookie: cookie]).responseCode == 200
        // After logout the same cookie no longer finds a session, so the request is refused again
        // with 401.
        assert get('/secure/', [Cookie: cookie]).responseCode == 401
    }
}
