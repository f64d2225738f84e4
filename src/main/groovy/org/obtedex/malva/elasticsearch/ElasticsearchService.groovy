/*
 * The one Elasticsearch connection of Malva, made from the 'elasticsearch' settings (cluster and
 * hosts), with a resource for each registered webapp: the client and the index names of its
 * sessions, logs, multiparts and credentials.
 */
package org.obtedex.malva.elasticsearch

import java.util.concurrent.ConcurrentHashMap
import org.elasticsearch.client.ElasticsearchClient
import org.obtedex.content.settings.Settings
import org.obtedex.malva.Webapp

class ElasticsearchService {

    /**
     * Resources are keyed by the Webapp object; registering the same webapp again replaces its
     * entry.
     */
    final Map<Webapp, ElasticsearchResource> resources = new ConcurrentHashMap<>()

    private final TransportClientHelper transportClientHelper

    ElasticsearchService(Settings settings) {
        // The cluster name defaults to 'elasticsearch'. An empty hosts array is false in Groovy,
        // so no hosts setting falls back to 'localhost'.
        this.transportClientHelper = new TransportClientHelper(settings.get('cluster', 'elasticsearch'),
                settings.getAsArray('hosts') ?: ['localhost'] as String[],
                org.elasticsearch.common.settings.Settings.EMPTY)
    }

    ElasticsearchClient client() {
        transportClientHelper.client()
    }

    /**
     * Every registered webapp shares the one client, and its index names come from that webapp's
     * own settings.
     */
    void register(Webapp webapp) {
        resources.put(webapp, new ElasticsearchResource(client(), webapp.settings()))
    }

    void close() {
        // The bulk processor is closed before the client it sends through.
        transportClientHelper.bulkProcessor().close()
        client().close()
    }

    static class ElasticsearchResource {

        final ElasticsearchClient client

        final TimeStampedIndexName sessionIndexName

        final TimeStampedIndexName logIndexName

        final TimeStampedIndexName multipartsIndexName

        final TimeStampedIndexName credentialsIndexName

        /**
         * All four index names are built from the same webapp settings and the same client.
         */
        ElasticsearchResource(ElasticsearchClient client, Settings settings) {
            this.client = client
            this.sessionIndexName = new TimeStampedIndexName(settings, client)
            this.logIndexName = new TimeStampedIndexName(settings, client)
            this.multipartsIndexName = new TimeStampedIndexName(settings, client)
            this.credentialsIndexName = new TimeStampedIndexName(settings, client)
        }
    }
}
