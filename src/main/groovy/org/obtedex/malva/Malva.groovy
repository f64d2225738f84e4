/*
 * The start of Malva: reads a JSON settings file, makes the configured extensions, handlers, log
 * handlers, authenticator, persister, workers and clock of each webapp, and serves the webapp's
 * Groovy scripts over HTTP under '/<name>'.
 */
package org.obtedex.malva

import com.google.common.eventbus.AsyncEventBus
import com.google.common.eventbus.EventBus
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.obtedex.content.io.BytesReference
import org.obtedex.content.settings.Settings
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.event.Worker
import org.obtedex.malva.persister.Persister
import org.obtedex.malva.random.UUIDGenerator
import org.obtedex.malva.security.authenticator.Authenticator
import org.obtedex.malva.security.profile.DefaultUserProfile
import org.obtedex.malva.security.profile.UserPasswordToken
import org.obtedex.malva.security.profile.UserProfile

class Malva implements MalvaConstants {

    private static final Logger log = LogManager.getLogger(Malva.class.name)

    private static final Logger accessLogger = LogManager.getLogger('access')

    private static final Logger errorLogger = LogManager.getLogger('error')

    private static final UUIDGenerator uuidGenerator = new UUIDGenerator()

    static final String SESSION_COOKIE = 'MALVASESSION'

    /**
     * Assisted injection factory for the (name, settings, webapp) constructors.
     */
    interface WebappFactory {
        /**
         * Guice assisted injection builds this factory, and its create call returns an instance of
         * the configured class, which receives the ElasticsearchService from the parent injector.
         */
        Object create(String name, Settings settings, Webapp webapp)
    }

    /**
     * Assisted injection factory for the (name, settings) constructors.
     */
    interface NameFactory {
        Object create(String name, Settings settings)
    }

    /**
     * What Malva made for one webapp.
     */
    static class Site {
        Webapp webapp
        GroovyScriptEngine scriptEngine
        EventBus eventBus
        /**
         * Maps each handler to the one request path it is limited to, or to null when it runs for
         * every path.
         */
        Map<MalvaHandler, String> handlers = [:]
        List<MalvaHandler> logHandlers = []
        Authenticator authenticator
        Persister persister
    }

    final ElasticsearchService elasticsearchService

    final HttpServer server

    final List<Site> sites = []

    private final Injector injector

    /**
     * One thread runs the clock events of all webapps.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor()

    Malva(Settings settings) {
        elasticsearchService = new ElasticsearchService(settings.getAsSettings('elasticsearch'))
        injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ElasticsearchService).toInstance(elasticsearchService)
            }
        })
        server = HttpServer.create(new InetSocketAddress(settings.get('http.host', '127.0.0.1'),
                settings.getAsInt('http.port', 8080)), 0)
        server.executor = Executors.newCachedThreadPool()
        // Each webapp gets its own context, so the server's prefix matching routes '/<name>' and
        // everything below it to that site.
        groups(settings, 'webapps').each { name ->
            Site site = site(name, settings.getAsSettings('webapps.' + name))
            sites << site
            server.createContext('/' + name) { HttpExchange exchange -> serve(site, exchange) }
        }
    }

    /**
     * Gives the keys one level below the prefix; for example, 'webapps.example.root' yields
     * 'example'. A missing group yields an empty set.
     */
    private static Set<String> groups(Settings settings, String name) {
        (settings.getAsStructuredMap().get(name) ?: [:]).keySet()
    }

    private Object make(String name, Settings settings, Webapp webapp) {
        Class clazz = Class.forName(settings.get('class'))
        // A class with any declared constructor that takes a Webapp gets the three-argument
        // factory; otherwise it gets the two-argument one.
        boolean withWebapp = clazz.declaredConstructors.any { Webapp in it.parameterTypes }
        Class factory = withWebapp ? WebappFactory : NameFactory
        // Each call builds a child injector of its own, which binds Object to the configured class
        // through the chosen factory.
        def instance = injector.createChildInjector(new FactoryModuleBuilder().implement(Object, clazz).build(factory))
                .getInstance(factory)
        withWebapp ? instance.create(name, settings, webapp) : instance.create(name, settings)
    }

    private Site site(String name, Settings settings) {
        // Without a 'root' setting, the scripts folder is the relative path named after the
        // webapp.
        Path root = Paths.get(settings.get('root', name))
        Webapp webapp = new Webapp(name, settings, root)
        elasticsearchService.register(webapp)
        Site site = new Site(webapp: webapp, scriptEngine: new GroovyScriptEngine([root.toUri().toURL()] as URL[]),
                eventBus: new AsyncEventBus(name, Executors.newCachedThreadPool()))
        // Extensions are made first, so they are already in the webapp when the handlers and
        // workers of the same site are made.
        groups(settings, 'extensions').each { n ->
            webapp.extensions().put(n, make(n, settings.getAsSettings('extensions.' + n), webapp) as MalvaExtension)
        }
        groups(settings, 'handlers').each { n ->
            Settings group = settings.getAsSettings('handlers.' + n)
            site.handlers.put(make(n, group, webapp) as MalvaHandler, group.get('path'))
        }
        groups(settings, 'loghandlers').each { n ->
            site.logHandlers << (make(n, settings.getAsSettings('loghandlers.' + n), webapp) as MalvaHandler)
        }
        // The persister is made only together with an authenticator, and signIn depends on both.
        if (settings.get('authenticator.class')) {
            site.authenticator = make('authenticator', settings.getAsSettings('authenticator'), webapp) as Authenticator
            site.persister = make('persister', settings.getAsSettings('persister'), webapp) as Persister
        }
        groups(settings, 'workers').each { n ->
            Worker worker = injector.getInstance(Class.forName(settings.get('workers.' + n + '.class'))) as Worker
            worker.setSettings(settings.getAsSettings('workers.' + n))
            worker.setWebapp(webapp)
            site.eventBus.register(worker)
        }
        groups(settings, 'clock').each { n ->
            Class eventClass = Class.forName(settings.get('clock.' + n + '.class'))
            // The interval is in seconds and defaults to 60. The first event fires after one full
            // interval, and each event class needs a no-argument constructor.
            long interval = settings.getAsInt('clock.' + n + '.interval', 60)
            clock.scheduleAtFixedRate({ site.eventBus.post(eventClass.getDeclaredConstructor().newInstance()) },
                    interval, interval, TimeUnit.SECONDS)
        }
        site
    }

    void start() {
        server.start()
        log.info('Malva serving {} on {}', sites*.webapp*.name(), server.address)
    }

    void stop() {
        // New requests stop first and then the clock, so no further events are posted while the
        // extensions and Elasticsearch shut down.
        server.stop(0)
        clock.shutdownNow()
        sites.each { site ->
            site.webapp.extensions().values()*.shutdown()
            site.authenticator?.close()
        }
        elasticsearchService.close()
    }

    /**
     * For example, 'a=1&b' gives a as '1' and b as ''. Both names and values are URL-decoded, and
     * a repeated name keeps its last value.
     */
    private static Map<String, Object> parseParams(String query) {
        Map<String, Object> params = [:]
        (query ?: '').tokenize('&').each { pair ->
            List<String> kv = pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
            params.put(kv[0], kv.size() > 1 ? kv[1] : '')
        }
        params
    }

    private void serve(Site site, HttpExchange exchange) {
        Webapp webapp = site.webapp
        // Strips '/<name>' from the path, so '/example/hello' becomes '/hello', while '/example'
        // alone gives an empty string and falls back to '/'.
        String path = exchange.requestURI.path.substring(webapp.name().length() + 1) ?: '/'
        // Header names are lower-cased, and repeated headers are joined with commas, so scripts
        // and handlers look them up as, for example, 'content-type'.
        Map<String, String> headers = exchange.requestHeaders.collectEntries { k, v -> [k.toLowerCase(), v.join(',')] }
        // The whole body is read into memory before any handler or script runs.
        byte[] body = exchange.requestBody.bytes
        Map params = parseParams(exchange.requestURI.rawQuery)
        if (headers.get('content-type')?.startsWith('application/x-www-form-urlencoded')) {
            // Form fields in the body are added after the query parameters, so a name that appears
            // in both keeps the body's value.
            params.putAll(parseParams(new String(body, StandardCharsets.UTF_8)))
        }
        InetSocketAddress remote = exchange.remoteAddress
        Request request = new Request(headers: headers, body: new BytesReference(body), method: exchange.requestMethod,
                remoteAddress: '/' + remote.address.hostAddress + ':' + remote.port,
                uri: exchange.requestURI.toString(), path: path, params: params)
        Response response = new Response()
        MalvaBinding binding = new MalvaBinding()
        binding.setVariable(MALVA_REQUEST_BINDING, request)
        binding.setVariable(MALVA_RESPONSE_BINDING, response)
        binding.setVariable(PARAMS_BINDING, params)
        binding.setVariable(URI_BINDING, request.uri)
        binding.setVariable(PATH_BINDING, path)
        binding.setVariable(HTTP_PROTOCOL_BINDING, exchange.protocol)
        binding.setVariable(ACCESS_LOGGER_BINDING, accessLogger)
        binding.setVariable(ERROR_LOGGER_BINDING, errorLogger)
        binding.setVariable(EVENT_BUS_BINDING, site.eventBus)
        try {
            // Without an authenticator, every request runs as a DefaultUserProfile. With one, a
            // null result from signIn means no valid session or credentials.
            UserProfile userProfile = site.authenticator ? signIn(site, exchange, headers) : new DefaultUserProfile()
            binding.setVariable(USER_PROFILE_BINDING, userProfile)
            if (userProfile == null) {
                response.responseStatus = ResponseStatus.UNAUTHORIZED
                // The Basic challenge asks the browser for credentials, which signIn then turns
                // into a session.
                exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="' + webapp.name() + '"')
            } else if (path != '/logout') {
                runScript(site, binding, request, response, exchange)
            }
        } catch (Throwable t) {
            errorLogger.error(t.message, t)
            // Whatever the script wrote before it failed is discarded, so a 500 answer has an
            // empty body.
            response.bytesStreamOutput.reset()
            response.responseStatus = ResponseStatus.INTERNAL_SERVER_ERROR
        }
        byte[] bytes = response.bytesStreamOutput.toByteArray()
        response.length = bytes.length
        // A length of -1 tells HttpServer that there is no response body, whereas 0 would mean
        // chunked encoding.
        exchange.sendResponseHeaders(response.responseStatus.code(), bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
        // Log handlers run only after the response is sent, and each handler's exception is caught
        // on its own so the rest still run.
        site.logHandlers.each { handler ->
            try {
                handler.handle(binding)
            } catch (Exception e) {
                errorLogger.error(e.message, e)
            }
        }
    }

    private static void runScript(Site site, MalvaBinding binding, Request request, Response response, HttpExchange exchange) {
        // Every extension prepares the binding and is then bound under its configured name, so a
        // script reaches it by that name.
        site.webapp.extensions().each { name, extension ->
            extension.prepareBinding(binding)
            binding.setVariable(name, extension.object())
        }
        // Handlers run before the script lookup, so they also run on requests that end in 404.
        site.handlers.each { handler, handlerPath ->
            if (handlerPath == null || handlerPath == request.path) {
                handler.handle(binding)
            }
        }
        // '/' maps to 'index.groovy', '/hello' to 'hello.groovy' and '/a/b' to 'a/b.groovy', all
        // relative to the webapp root.
        String script = request.path == '/' ? 'index.groovy' : request.path.substring(1) + '.groovy'
        if (!Files.exists(site.webapp.root().resolve(script))) {
            response.responseStatus = ResponseStatus.NOT_FOUND
            return
        }
        Object result = site.scriptEngine.run(script, binding)
        // The return value is used only when the script wrote nothing itself. A Map or List is
        // sent as JSON, anything else as text, and a null result leaves the body empty.
        if (response.bytesStreamOutput.size() == 0 && result != null) {
            boolean json = result instanceof Map || result instanceof List
            exchange.responseHeaders.add('Content-Type', json ? 'application/json' : 'text/plain; charset=utf-8')
            response.bytesStreamOutput.write((json ? JsonOutput.toJson(result) : result.toString()).getBytes(StandardCharsets.UTF_8))
        }
    }

    /**
     * The user of the session cookie, else of HTTP Basic credentials in a new session, else null.
     * On '/logout' the session is removed.
     */
    private static UserProfile signIn(Site site, HttpExchange exchange, Map<String, String> headers) {
        // For a header such as 'a=1; MALVASESSION=abc' this finds the entry starting with
        // 'MALVASESSION=' and yields 'abc'.
        String key = headers.get('cookie')?.tokenize(';')*.trim()?.find { it.startsWith(SESSION_COOKIE + '=') }
                ?.substring(SESSION_COOKIE.length() + 1)
        byte[] session = key ? site.persister.read(key) : null
        // Logout is handled before the session is used. It removes the stored session, expires the
        // cookie and returns a default profile, so serve neither answers 401 nor runs a script.
        if (exchange.requestURI.path.endsWith('/logout')) {
            if (key) {
                site.persister.remove(key)
            }
            exchange.responseHeaders.add('Set-Cookie', SESSION_COOKIE + '=; Max-Age=0; Path=/')
            return new DefaultUserProfile()
        }
        if (session) {
            // A stored session is the JSON written below, with an id and an effectiveId.
            Map map = new JsonSlurper().parse(session) as Map
            UserProfile userProfile = site.authenticator.findUserProfile(map.id as String, map.effectiveId as String)
            // A session whose user is no longer found falls through to the Basic credentials.
            if (userProfile.id) {
                return userProfile
            }
        }
        String authorization = headers.get('authorization')
        if (authorization?.startsWith('Basic ')) {
            // 'Basic ' is six characters long. Splitting at the first colon only lets the password
            // itself contain colons.
            List<String> credentials = new String(authorization.substring(6).decodeBase64(), StandardCharsets.UTF_8).split(':', 2) as List
            UserProfile userProfile = site.authenticator.findUserProfile(new UserPasswordToken(credentials[0], credentials[1]))
            if (userProfile.id) {
                String newKey = uuidGenerator.base64UUID
                // The new session stores the same user as both id and effectiveId, under a fresh
                // random key that becomes the cookie value.
                site.persister.write(newKey, JsonOutput.toJson([id: userProfile.id, effectiveId: userProfile.id]).getBytes(StandardCharsets.UTF_8))
                exchange.responseHeaders.add('Set-Cookie', SESSION_COOKIE + '=' + newKey + '; Path=/; HttpOnly')
                return userProfile
            }
        }
        null
    }

    static void main(String[] args) {
        // The first argument is the path of the JSON settings file.
        Settings settings = Settings.settingsBuilder().loadFromStream('.json', Files.newInputStream(Paths.get(args[0]))).build()
        Malva malva = new Malva(settings)
        // The shutdown hook runs stop(), so the server, clock, extensions and Elasticsearch are
        // closed when the JVM exits.
        Runtime.runtime.addShutdownHook(new Thread({ malva.stop() }))
        malva.start()
    }
}
