/*
 * Writes one request-log document per handled request into the webapp's Elasticsearch log index,
 * gated by the info level of the error logger in the binding. Unlike the access handler it records
 * only request data: headers, parameters, URI and path, with no status, size or user. The index
 * and type come from the same settings keys and defaults as the access handler. Entries of both
 * kinds can therefore land in the same index, told apart by their "request" or "access" flag.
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
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants

class ElasticsearchRequestLogHandler implements MalvaHandler, MalvaConstants, ElasticsearchConstants {

    final String name

    final Settings settings

    final Webapp webapp

    final ElasticsearchService elasticsearchService

    @Inject
    ElasticsearchRequestLogHandler(@Assisted String name, @Assisted Settings settings, @Assisted Webapp webapp,
                                   ElasticsearchService elasticsearchService) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
    }

    @Override
    void handle(MalvaBinding binding) {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        Logger errorLogger = binding.getVariable(ERROR_LOGGER_BINDING) as Logger
        // The gate uses the error logger, not the access logger, so request logging is switched
        // independently of access logging.
        if (errorLogger.isInfoEnabled()) {
            Request request = binding.getVariable(MALVA_REQUEST_BINDING) as Request
            String protocolVersion = binding.getVariable(HTTP_PROTOCOL_BINDING) as String
            String remoteAddressString = request.remoteAddress
            if (remoteAddressString.startsWith("/")) {
                remoteAddressString = remoteAddressString.substring(1)
            }
            String method = request.method
            // Headers and params are written as nested JSON objects through field(name).map(...),
            // so the document's shape follows whatever keys these maps hold.
            Map headers = request.headers
            Map params = request.params
            String uri = request.uri
            String path = request.path
            XContentBuilder builder = JsonXContent.contentBuilder().startObject()
                    .field("timestamp", Instant.now().toEpochMilli())
                    .field("request", true)
                    .field("remoteAddress", remoteAddressString)
                    .field("protocol", protocolVersion)
                    .field("method", method)
                    .field("headers").map(headers)
                    .field("params").map(params)
                    .field("uri", uri)
                    .field("path", path)
                    .endObject()
            String index = webapp.settings().get(LOG_INDEX_PARAMETER, LOG_DEFAULT_INDEX_NAME)
            String type = webapp.settings().get(LOG_INDEX_TYPE_PARAMETER, LOG_DEFAULT_INDEX_TYPE_NAME)
            // The returned name, not the configured base name, is the index the document is sent
            // to.
            String timestampedIndex = resource.logIndexName.createIndexIfNeeded(index, type)
            IndexRequestBuilder indexRequestBuilder = new IndexRequestBuilder(resource.client, IndexAction.INSTANCE)
            // The indexing call is synchronous; the handler returns only after Elasticsearch
            // responds or an exception is thrown.
            indexRequestBuilder.setIndex(timestampedIndex)
                    .setType(type)
                    .setSource(builder.string())
                    .execute()
                    .actionGet()
        }
    }
}
