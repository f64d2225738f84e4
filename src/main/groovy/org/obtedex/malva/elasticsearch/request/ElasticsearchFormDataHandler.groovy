/*
 * Receives a multipart request body, splits it into parts and stores each part as its own JSON
 * document in Elasticsearch. For each part, handle builds a document from request metadata, the
 * part's headers and length, its raw bytes and, for text or untyped parts, a UTF-8 text copy. The
 * target index comes from the webapp settings and is resolved through the webapp's Elasticsearch
 * resource. Each index call runs on a separate thread, so handle returns without waiting for
 * indexing and only logs a summary of where each part went.
 */
package org.obtedex.malva.elasticsearch.request

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import org.apache.logging.log4j.Logger
import org.elasticsearch.action.index.IndexAction
import org.elasticsearch.action.index.IndexRequestBuilder
import org.obtedex.content.XContentBuilder
import org.obtedex.content.io.BytesReference
import org.obtedex.content.json.JsonXContent
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaHandler
import org.obtedex.malva.Request
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants
import org.obtedex.malva.mime.MimeMultipartParser
import org.obtedex.malva.random.UUIDGenerator

/**
 * Receive multiparts and index them.
 */
class ElasticsearchFormDataHandler implements MalvaHandler, ElasticsearchConstants {

    /**
     * Shared by all handler instances, so every part across requests draws its document id from
     * the same generator.
     */
    private final static UUIDGenerator uuidGenerator = new UUIDGenerator()

    final String name

    final Settings settings

    final Webapp webapp

    final ElasticsearchService elasticsearchService

    @Inject
    ElasticsearchFormDataHandler(@Assisted String name,
                                 @Assisted Settings settings,
                                 @Assisted Webapp webapp,
                                 ElasticsearchService elasticsearchService)  {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
    }

    @Override
    void handle(MalvaBinding binding) {
        // The resource for this webapp supplies both the client used for indexing and the
        // index-name helper.
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        Logger logger = binding.getVariable(ERROR_LOGGER_BINDING) as Logger
        logger.info('receiving multiparts...')
        Request request = binding.getVariable(MALVA_REQUEST_BINDING) as Request
        String contentType = request.headers.'content-type'
        BytesReference body = request.body
        // Collects one summary map per part, used only for the final log line.
        List multiparts = []
        MimeMultipartParser parser = new MimeMultipartParser(contentType, body)
        parser.parts().each { part ->
            logger.debug('received part')
            // headers don't need a "content-type" field, empty is OK
            boolean processAsText = (!part.headers.containsKey('content-type') ||
                    part.headers.get('content-type').toString().startsWith('text'))
            // The builder stays open inside the 'part' object until the body field is added below,
            // so the optional text field lands inside 'part'.
            XContentBuilder builder = JsonXContent.contentBuilder()
                    .startObject()
                    .field('timestamp', Calendar.instance.timeInMillis)
                    .field('requestheaders')
                        .map(request.headers)
                    .field('contenttype', contentType)
                    .field('type', parser.type())
                    .field('subtype', parser.subType())
                    .field('uri', request.uri)
                    .field('path', request.path)
                    .field('params')
                        .map(request.params)
                    .startObject('part')
                        .field('header')
                            .map(part.headers)
                        .field('length', part.length)
            // For example, a part typed 'text/plain' or with no content-type gets a text copy,
            // while 'image/png' keeps only the raw bytes.
            if (processAsText) {
                builder.field('text', part.body.toUtf8())
            }
            // The raw bytes are stored for every part; the two endObject calls close 'part' and
            // then the root object.
            builder.field('body', part.body.toBytes())
                    .endObject()
                    .endObject()
            // save in ES
            String index = webapp.settings().get(MULTIPARTS_INDEX_PARAMETER, MULTIPARTS_DEFAULT_INDEX_NAME)
            String type = webapp.settings().get(MULTIPARTS_INDEX_TYPE_PARAMETER, MULTIPARTS_DEFAULT_INDEX_TYPE_NAME)
            // Creates the index when needed and returns the timestamped name actually written to,
            // which is also what the summary records.
            String timestampedIndex = resource.multipartsIndexName.createIndexIfNeeded(index, type)
            String id = uuidGenerator.base64UUID
            // Replaced by an empty string when missing, so the summary map always carries a
            // contenttype value.
            String partContentType = part.headers.get('content-type')
            if (partContentType == null) {
                partContentType = ''
            }
            multiparts << [ index: timestampedIndex, type: type, id: id, 'contenttype': partContentType ]
            logger.debug('indexing part')
            // Indexing runs on its own thread and waits up to 30 seconds; refresh makes the
            // document searchable right away, and failures here do not reach handle.
            Thread.start {
                IndexRequestBuilder indexRequestBuilder = new IndexRequestBuilder(resource.client, IndexAction.INSTANCE)
                indexRequestBuilder.setIndex(timestampedIndex)
                        .setType(type)
                        .setId(id)
                        .setSource(builder.string())
                        .setRefresh(true)
                        .execute()
                        .actionGet(30000L)
            }
            // Logged right after the thread starts, so the index call may still be running.
            logger.debug('indexing part done')
        }
        // Lists index, type, id and contenttype for every part that was handed off for indexing.
        logger.info('received multiparts: {}', multiparts)
    }

}
