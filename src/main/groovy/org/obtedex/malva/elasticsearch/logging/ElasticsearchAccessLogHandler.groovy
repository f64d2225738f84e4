/*
 * Writes one access-log document per handled request into an Elasticsearch index that belongs to
 * this handler's webapp, but only while the access logger in the binding has info level enabled.
 * handle reads the request, response, protocol string and optional user profile from the binding
 * and flattens them into a JSON object. It takes the index name and type from the webapp settings,
 * falling back to defaults. It then asks the webapp's Elasticsearch resource to create the index
 * if needed and indexes the document synchronously through that resource's client.
 */
package org.obtedex.malva.elasticsearch.logging

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import java.time.Instant

import org.apache.logging.log4j.Logger
import org.elasticsearch.action.index.IndexAction
import org.elasticsearch.action.index.IndexRequestBuilder
import org.obtedex.content.XContentBuilder
import org.obtedex.content.json.JsonXContent
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaConstants
import org.obtedex.malva.MalvaHandler
import org.obtedex.malva.Request
import org.obtedex.malva.Response
import org.obtedex.malva.ResponseStatus
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants
import org.obtedex.malva.security.profile.UserProfile

class ElasticsearchAccessLogHandler implements MalvaHandler, MalvaConstants, ElasticsearchConstants {

    final String name

    final Settings settings

    final Webapp webapp

    final ElasticsearchService elasticsearchService

    @Inject
    ElasticsearchAccessLogHandler(@Assisted String name, @Assisted Settings settings, @Assisted Webapp webapp,
                                  ElasticsearchService elasticsearchService) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
    }

    @Override
    void handle(MalvaBinding binding) {
        // The resource is looked up in the service's per-webapp map before the level check, so it
        // supplies both the index helper and the client used below.
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        Logger accessLogger = binding.getVariable(ACCESS_LOGGER_BINDING) as Logger
        // When info is disabled nothing else is read and no document is indexed, so this check
        // keeps disabled logging cheap.
        if (accessLogger.isInfoEnabled()) {
            Request request = binding.getVariable(MALVA_REQUEST_BINDING) as Request
            Response response = binding.getVariable(MALVA_RESPONSE_BINDING) as Response
            String protocolVersion = binding.getVariable(HTTP_PROTOCOL_BINDING) as String
            String remoteAddressString = request.remoteAddress
            if (remoteAddressString.startsWith("/")) {
                remoteAddressString = remoteAddressString.substring(1)
            }
            String method = request.method
            String uri = request.uri
            ResponseStatus status = response.responseStatus
            // A response with no status set is logged as 500 rather than failing on the code()
            // call.
            if (status == null) {
                status = ResponseStatus.INTERNAL_SERVER_ERROR
            }
            int statusInteger = status.code()
            long contentLength = response.length
            // user
            UserProfile userProfile = binding.hasVariable(USER_PROFILE_BINDING) ? binding.getVariable(USER_PROFILE_BINDING) as UserProfile : null
            String user = userProfile != null ? userProfile.getId() : null

            XContentBuilder builder = JsonXContent.contentBuilder().startObject()
                    .field("timestamp", Instant.now().toEpochMilli())
                    .field("access", true)
                    .field("remoteAddress", remoteAddressString)
                    .field("protocol", protocolVersion)
                    .field("method", method)
                    .field("uri", uri)
                    .field("status", statusInteger)
                    .field("size", contentLength)
            if (user != null) {
                builder.field("user", user)
            }
            builder.endObject()
            // Index and type are read from the webapp settings on every call, so a settings change
            // takes effect on the next logged request.
            String index = webapp.settings().get(LOG_INDEX_PARAMETER, LOG_DEFAULT_INDEX_NAME)
            String type = webapp.settings().get(LOG_INDEX_TYPE_PARAMETER, LOG_DEFAULT_INDEX_TYPE_NAME)
            // createIndexIfNeeded returns the concrete index name that the document is written
            // into, which may differ from the configured base name.
            String timestampedIndex = resource.logIndexName.createIndexIfNeeded(index, type)
            IndexRequestBuilder indexRequestBuilder = new IndexRequestBuilder(resource.client, IndexAction.INSTANCE)
            // actionGet blocks the request thread until Elasticsearch answers, and any indexing
            // failure surfaces as an exception from handle.
            indexRequestBuilder.setIndex(timestampedIndex)
                    .setType(type)
                    .setSource(builder.string())
                    .execute()
                    .actionGet()
        }
    }
}
