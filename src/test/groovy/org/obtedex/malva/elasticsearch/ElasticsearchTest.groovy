/*
 * Tests the Elasticsearch-backed parts of Malva against an embedded node: the extension,
 * time-stamped index names with retention, the index authenticator, the session persister, the log
 * and upload handlers and the form worker. startNode starts the node on free ports. It then
 * connects an ElasticsearchService over the transport port with the matching cluster name and
 * registers the shared webapp, so it must run before any test. Results are checked through the
 * node's own client. stopNode closes the service before the node.
 */
package org.obtedex.malva.elasticsearch

import com.google.common.eventbus.EventBus
import java.nio.file.Paths
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.apache.logging.log4j.LogManager
import org.elasticsearch.client.Client
import org.elasticsearch.index.query.QueryBuilder
import org.elasticsearch.index.query.QueryBuilders
import org.elasticsearch.node.Node
import org.elasticsearch.search.SearchHit
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.obtedex.content.io.BytesReference
import org.obtedex.content.settings.Settings
import org.obtedex.groovy.crypt.CryptUtil
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.Request
import org.obtedex.malva.Response
import org.obtedex.malva.ResponseStatus
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.authenticator.ElasticsearchIndexAuthenticator
import org.obtedex.malva.elasticsearch.logging.ElasticsearchAccessLogHandler
import org.obtedex.malva.elasticsearch.logging.ElasticsearchRequestLogHandler
import org.obtedex.malva.elasticsearch.persister.ElasticsearchPersister
import org.obtedex.malva.elasticsearch.request.ElasticsearchFormDataHandler
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchExtension
import org.obtedex.malva.extensions.event.form.FormEvent
import org.obtedex.malva.extensions.event.form.FormWorker
import org.obtedex.malva.mime.MimeMultipartParserTest
import org.obtedex.malva.security.profile.DefaultUserProfile
import org.obtedex.malva.security.profile.UserPasswordToken
import org.obtedex.stubs.ElasticsearchNode

class ElasticsearchTest {

    static Node node

    static Client client

    static ElasticsearchService service

    /**
     * All tests share one Webapp. The extension that the form worker test puts into its extension
     * map stays there for any test that runs later, since the field is static.
     */
    static Webapp webapp = new Webapp('test', new Settings([:]), Paths.get('.'))

    @BeforeClass
    static void startNode() {
        int transportPort = new ServerSocket(0).withCloseable { it.localPort }
        node = ElasticsearchNode.start('malvatest', null, new ServerSocket(0).withCloseable { it.localPort }, transportPort)
        client = node.client()
        service = new ElasticsearchService(new Settings([cluster: 'malvatest', hosts: ['127.0.0.1:' + transportPort]]))
        service.register(webapp)
    }

    @AfterClass
    static void stopNode() {
        service.close()
        node.close()
    }

    /**
     * An index is refreshed first so that documents written moments ago are visible to the search;
     * without it, a search can return fewer hits than were written.
     */
    static SearchHit[] search(String index, QueryBuilder query) {
        client.admin().indices().prepareRefresh(index).get()
        client.prepareSearch(index).setQuery(query).get().hits.hits
    }

    /**
     * Builds the variables a handler reads: a POST to /up?a=1 with the given headers and body, a
     * response already marked 404 with length 42, and a signed-in user carol. The remote address
     * keeps the leading '/' of a socket address text, and the access log test expects it removed.
     */
    static MalvaBinding binding(Map headers, BytesReference body) {
        MalvaBinding binding = new MalvaBinding()
        binding.setVariable('request', new Request(headers: headers, body: body, remoteAddress: '/127.0.0.1:4711',
                method: 'POST', uri: '/up?a=1', path: '/up', params: [a: '1']))
        binding.setVariable('response', new Response(length: 42, responseStatus: ResponseStatus.NOT_FOUND))
        binding.setVariable('protocol', 'HTTP/1.1')
        binding.setVariable('accessLogger', LogManager.getLogger('access'))
        binding.setVariable('errorLogger', LogManager.getLogger('error'))
        binding.setVariable('userProfile', new DefaultUserProfile().setId('carol'))
        binding
    }

    @Test
    void formWorkerIndexesPostedFormEventUnderUidAndTan() {
        webapp.extensions().put('elasticsearch', new ElasticsearchExtension('elasticsearch', new Settings([:]), webapp, service))
        FormWorker worker = new FormWorker()
        worker.setSettings(new Settings([index: 'forms', type: 'form']))
        worker.setWebapp(webapp)
        EventBus eventBus = new EventBus()
        eventBus.register(worker)
        FormEvent event = new FormEvent(map: [uid: 'a1', tan: '42', title: 'T'])
        // Guava's EventBus delivers on the posting thread by default, so the worker has handled
        // the event before post returns.
        eventBus.post(event)
        // This event has no tan. The count of exactly one document in 'forms' below shows it was
        // not indexed.
        eventBus.post(new FormEvent(map: [uid: 'a1', title: 'no tan']))
        // The document ID joins uid and tan with '/', giving 'a1/42'. A get by ID needs no
        // refresh.
        Map source = client.prepareGet('forms', 'form', 'a1/42').get().source
        // The stored checksum must equal the event's own checksum, and the worker must add an
        // eventtime.
        assert source.title == 'T' && source.checksum == event.checksum() && source.eventtime
        assert search('forms', QueryBuilders.matchAllQuery()).length == 1
    }

    @Test
    void extensionBindsClientAndCreatesIndices() {
        ElasticsearchExtension extension = new ElasticsearchExtension('elasticsearch', new Settings([:]), webapp, service)
        MalvaBinding binding = new MalvaBinding()
        extension.prepareBinding(binding)
        // is compares identity, so the binding must hold the service's own client, not a new one.
        assert binding.getVariable('client').is(service.client())
        // The call returns the credentials index name. The settings check then expects that index
        // to have been created with zero replicas.
        assert extension.createCredentialsIndexIfNeeded() == '.webappcredentials'
        assert client.admin().indices().prepareExists('.webappcredentials').get().exists
        assert client.admin().indices().prepareGetSettings('.webappcredentials').get()
                .getSetting('.webappcredentials', 'index.number_of_replicas') == '0'
    }

    @Test
    void timeStampedIndexIsRetriedAfterFailureGetsAliasAndRetentionDeletesOnlyOldIndex() {
        // Name of the index for the last day of the previous month: the first day of this month
        // minus one day, written in yyyyMMdd form by BASIC_ISO_DATE.
        String monthEnd = 'tslog' + LocalDate.now().withDayOfMonth(1).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        client.admin().indices().prepareCreate('tslog20000101').get()
        client.admin().indices().prepareCreate(monthEnd).get()
        // With retention keep set to 1, the test expects last month's index to stay and the one
        // dated 2000 to be deleted.
        TimeStampedIndexName indexName = new TimeStampedIndexName(new Settings(['index.creation.timestamp.enabled': true,
                'retention.enabled': true, 'retention.keep': 1]), service.client())
        // Sets or clears a transient cluster-wide read-only block, so index creation fails while
        // the block is on.
        Closure readOnly = { client.admin().cluster().prepareUpdateSettings().setTransientSettings(['cluster.blocks.read_only': it]).get() }
        readOnly(true)
        // This call runs while the cluster is read-only, so creating today's index fails and the
        // result is ignored. The next call must try again rather than remember the failed attempt.
        indexName.createIndexIfNeeded('tslog', 'log')
        readOnly(false)
        String index = indexName.createIndexIfNeeded('tslog', 'log')
        assert index == 'tslog' + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        // Only the newly created index carries the alias 'tslog', so the base name reaches the
        // current index.
        assert client.admin().indices().prepareGetAliases('tslog').get().aliases.keys().toArray() == [index]
        assert !client.admin().indices().prepareExists('tslog20000101').get().exists
        assert client.admin().indices().prepareExists(monthEnd).get().exists
    }

    @Test
    void authenticatorAcceptsPlainAndShaPasswordsAndRefusesWrongOnes() {
        // bob's password is stored hashed with the {sha} prefix and dan's as plain text, so both
        // stored forms are covered.
        client.prepareIndex('.webappcredentials', 'credentials', 'bob').setSource([password: CryptUtil.sha('secret')]).setRefresh(true).get()
        client.prepareIndex('.webappcredentials', 'credentials', 'dan').setSource([password: 'plain']).setRefresh(true).get()
        ElasticsearchIndexAuthenticator authenticator = new ElasticsearchIndexAuthenticator('auth', new Settings([:]), webapp, service)
        assert authenticator.findUserProfile(new UserPasswordToken('bob', 'secret')).id == 'bob'
        assert authenticator.findUserProfile(new UserPasswordToken('dan', 'plain')).id == 'dan'
        assert authenticator.findUserProfile(new UserPasswordToken('bob', 'wrong')).id == null
        // Sending the stored hash itself is refused, so a {sha} entry matches only the hash of
        // what the user typed.
        assert authenticator.findUserProfile(new UserPasswordToken('bob', CryptUtil.sha('secret'))).id == null
        assert authenticator.findUserProfile(new UserPasswordToken('eve', 'secret')).id == null
        // Given a user ID and an effective user ID, the profile takes bob, the first one. An
        // unknown ID gives a profile with a null ID, not a null profile.
        assert authenticator.findUserProfile('bob', 'dan').id == 'bob'
        assert authenticator.findUserProfile('eve', 'eve').id == null
    }

    @Test
    void persisterWritesReadsAndRemovesSessions() {
        ElasticsearchPersister persister = new ElasticsearchPersister('persister', new Settings([:]), webapp, service)
        persister.write('key1', '{"id":"bob"}'.bytes)
        assert new String(persister.read('key1')) == '{"id":"bob"}'
        persister.remove('key1')
        // Reading a removed key gives null, not an empty array.
        assert persister.read('key1') == null
    }

    @Test
    void logHandlersIndexAccessAndRequestDocuments() {
        // An empty body is enough, because only headers, params and the path are checked from the
        // request.
        MalvaBinding binding = binding(['x-test': 'log'], new BytesReference(new byte[0]))
        new ElasticsearchAccessLogHandler('access', new Settings([:]), webapp, service).handle(binding)
        new ElasticsearchRequestLogHandler('request', new Settings([:]), webapp, service).handle(binding)
        // Both handlers write to '.webapplog', and a boolean 'access' or 'request' field tells the
        // two kinds of document apart.
        Map access = search('.webapplog', QueryBuilders.termQuery('access', true))[0].source
        // Status 404 and size 42 come from the binding's response, and user comes from the profile
        // ID. The remote address loses its leading '/'.
        assert access.status == 404 && access.size == 42 && access.user == 'carol' && access.remoteAddress == '127.0.0.1:4711'
        Map request = search('.webapplog', QueryBuilders.termQuery('request', true))[0].source
        assert request.headers == ['x-test': 'log'] && request.params == [a: '1'] && request.path == '/up'
    }

    @Test
    void formDataHandlerStoresEachPartAsDocument() {
        new ElasticsearchFormDataHandler('upload', new Settings([:]), webapp, service)
                .handle(binding(['content-type': 'multipart/form-data; boundary=B'], MimeMultipartParserTest.multipart('B')))
        SearchHit[] hits = []
        // The handler's documents can appear after handle returns, so this polls up to 100 times
        // every 100 ms, about 10 seconds, until the index exists and holds both parts.
        for (int i = 0; i < 100 && hits.length < 2; i++) {
            sleep(100)
            hits = client.admin().indices().prepareExists('.webappmultiparts').get().exists ?
                    search('.webappmultiparts', QueryBuilders.matchAllQuery()) : hits
        }
        // Parts are picked by their form field name, since the order of hits is not fixed.
        Map text = hits*.source.find { it.part.header.name == 'key' }
        Map file = hits*.source.find { it.part.header.name == 'file' }
        // The text part is kept both as text and as base64 of its bytes. The binary part has no
        // text, only its base64 body and a length of 256.
        assert text.part.text == 'docs' && text.part.body == 'docs'.bytes.encodeBase64().toString()
        assert !file.part.text && file.part.body.decodeBase64() == MimeMultipartParserTest.BINARY && file.part.length == 256
    }
}
