/*
 * Connects one webapp to the shared ElasticsearchService. When a binding is prepared, it looks up
 * the webapp's ElasticsearchResource and exposes that resource's client to scripts as the variable
 * "client". The create methods ask the same resource to create the session, log, multipart or
 * credentials index. Each method looks the resource up again instead of caching it, so a resource
 * registered after construction is still found. Index and type names come from the webapp
 * settings, falling back to the defaults inherited from ElasticsearchConstants.
 */
package org.obtedex.malva.extensions.elasticsearch

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaExtension
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService

/**
 * Elasticsearch extension for Malva Webapp.
 */
class ElasticsearchExtension implements MalvaExtension, ElasticsearchConstants {

    private final static Logger log = LogManager.getLogger(ElasticsearchExtension.class.getName())

    final String name

    final Settings settings

    final Webapp webapp

    final ElasticsearchService elasticsearchService

    /**
     * Guice assisted injection: name, settings and webapp are passed in by the factory call, while
     * the service is injected.
     */
    @Inject
    ElasticsearchExtension(@Assisted String name,
                           @Assisted Settings settings,
                           @Assisted Webapp webapp,
                           ElasticsearchService elasticsearchService) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
    }

    @Override
    Object object() {
        return this
    }

    @Override
    void prepareBinding(MalvaBinding binding) {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        // Groovy truth treats a null resource as false, so an unregistered webapp only gets a
        // warning and no "client" variable is bound.
        if (resource) {
            binding.setVariable("client", resource.client)
        } else if (log.isWarnEnabled()) {
            log.warn("no Elasticsearch client for webapp {}", webapp.name())
        }
    }

    @Override
    void shutdown() {
    }

    String createSessionIndexIfNeeded() {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        // Returns null when the webapp has no resource or the resource has no session index
        // object; otherwise it returns whatever createIndexIfNeeded yields.
        return !resource ? null :
                !resource.sessionIndexName ? null :
                        resource.sessionIndexName.createIndexIfNeeded(
                                webapp.settings().get(SESSIONS_INDEX_PARAMETER, SESSIONS_DEFAULT_INDEX_NAME),
                                webapp.settings().get(SESSIONS_INDEX_TYPE_PARAMETER, SESSIONS_DEFAULT_INDEX_TYPE_NAME))
    }

    String createLogIndexIfNeeded() {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        return !resource ? null :
                !resource.logIndexName ? null :
                        resource.logIndexName.createIndexIfNeeded(
                                webapp.settings().get(LOG_INDEX_PARAMETER, LOG_DEFAULT_INDEX_NAME),
                                webapp.settings().get(LOG_INDEX_TYPE_PARAMETER, LOG_DEFAULT_INDEX_TYPE_NAME))
    }

    String createMultipartsIndexIfNeeded() {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        // Only the resource is tested for null here, not multipartsIndexName.
        return !resource ? null :
                resource.multipartsIndexName.createIndexIfNeeded(
                        webapp.settings().get(MULTIPARTS_INDEX_PARAMETER, MULTIPARTS_DEFAULT_INDEX_NAME),
                        webapp.settings().get(MULTIPARTS_INDEX_TYPE_PARAMETER, MULTIPARTS_DEFAULT_INDEX_TYPE_NAME))
    }

    String createCredentialsIndexIfNeeded() {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        return !resource ? null :
                resource.credentialsIndexName.createIndexIfNeeded(
                        webapp.settings().get(CREDENTIALS_INDEX_PARAMETER, CREDENTIALS_DEFAULT_INDEX_NAME),
                        webapp.settings().get(CREDENTIALS_INDEX_TYPE_PARAMETER, CREDENTIALS_DEFAULT_INDEX_TYPE_NAME))
    }
}
