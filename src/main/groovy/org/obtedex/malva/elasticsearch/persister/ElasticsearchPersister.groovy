/*
 * Stores and loads session byte blobs as Elasticsearch documents for one webapp, keyed by session
 * key. The index and type names come from the webapp's settings, falling back to defaults. Each
 * operation first looks up the webapp's client resource and does nothing, or returns null, when
 * none is registered. It then makes sure the index exists before acting. Writes and deletes
 * refresh immediately so that read, which uses a search, sees them at once.
 */
package org.obtedex.malva.elasticsearch.persister

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted
import groovy.util.logging.Log4j2
import org.elasticsearch.action.delete.DeleteAction
import org.elasticsearch.action.delete.DeleteRequestBuilder
import org.elasticsearch.action.index.IndexAction
import org.elasticsearch.action.index.IndexRequestBuilder
import org.elasticsearch.action.search.SearchAction
import org.elasticsearch.action.search.SearchRequestBuilder
import org.elasticsearch.action.search.SearchResponse
import org.elasticsearch.index.query.QueryBuilders
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaConstants
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants
import org.obtedex.malva.persister.Persister

@Log4j2
class ElasticsearchPersister implements Persister, MalvaConstants, ElasticsearchConstants {

    final String name

    final Settings settings

    final Webapp webapp

    final ElasticsearchService elasticsearchService

    final String index

    final String type

    @Inject
    ElasticsearchPersister(@Assisted String name, @Assisted Settings settings, @Assisted Webapp webapp,
                           ElasticsearchService elasticsearchService) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
        // Read once at construction, so later changes to the webapp settings are not picked up.
        this.index = webapp.settings().get(SESSIONS_INDEX_PARAMETER, SESSIONS_DEFAULT_INDEX_NAME)
        this.type = webapp.settings().get(SESSIONS_INDEX_TYPE_PARAMETER, SESSIONS_DEFAULT_INDEX_TYPE_NAME)
    }

    @Override
    byte[] read(String key) {
        try {
            // A webapp with no registered resource has no session store, so reads report the
            // session as missing.
            ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources[webapp]
            if (!resource) {
                return null
            }
            resource.sessionIndexName.createIndexIfNeeded(index, type)
            // Elasticsearch's _uid field holds type#id, so type 'session' with key 'abc' is
            // matched as 'session#abc'.
            String uid = type + '#' + key
            SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(resource.client, SearchAction.INSTANCE)
            SearchResponse response = searchRequestBuilder.setIndices(index)
                    .setQuery(QueryBuilders.termQuery('_uid', uid))
                    .setSize(1)
                    .execute().actionGet(5000L)
            if (response.hits.totalHits == 0) {
                return null
            }
            // Returns the stored source exactly as write supplied it.
            return response.hits.hits[0].getSourceRef().toBytes()
        } catch (Exception e) {
            // a failed lookup is treated as a missing session
            log.warn(e.message, e)
            return null
        }
    }

    @Override
    void write(String key, byte... bytes) throws IOException {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources[webapp]
        if (!resource) {
            return
        }
        // Writes go to the index name returned by createIndexIfNeeded rather than the configured
        // name.
        String timestampedIndex = resource.sessionIndexName.createIndexIfNeeded(index, type)
        IndexRequestBuilder indexRequestBuilder = new IndexRequestBuilder(resource.client, IndexAction.INSTANCE)
        indexRequestBuilder.setIndex(timestampedIndex)
                .setType(type)
                .setId(key)
                .setSource(bytes)
                .setRefresh(true)
                .execute()
                .actionGet(5000L)
    }

    @Override
    void remove(String key) throws IOException {
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources[webapp]
        if (!resource) {
            return
        }
        // Deletes from the same returned index name that write uses, refreshing so that read stops
        // finding the key.
        String timestampedIndex = resource.sessionIndexName.createIndexIfNeeded(index, type)
        DeleteRequestBuilder deleteRequestBuilder = new DeleteRequestBuilder(resource.client, DeleteAction.INSTANCE)
        deleteRequestBuilder.setIndex(timestampedIndex)
                .setType(type)
                .setId(key)
                .setRefresh(true)
                .execute()
                .actionGet(5000L)
    }
}
