/*
 * Indexes form submissions into Elasticsearch when a form event is posted on a Guava event bus.
 * The subscribed handler finds the elasticsearch extension in the webapp and stamps the event map
 * with the current time and its checksum. It then writes the map synchronously under an id built
 * from uid and tan. The settings and webapp fields must be set before events arrive, because the
 * settings supply the index and type names.
 */
package org.obtedex.malva.extensions.event.form

import com.google.common.eventbus.Subscribe
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.elasticsearch.action.index.IndexAction
import org.elasticsearch.action.index.IndexRequestBuilder
import org.obtedex.content.settings.Settings
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.event.Worker
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchExtension

import java.time.Instant

class FormWorker implements Worker {

    private static final transient Logger log = LogManager.getLogger('org.obtedex.malva.extensions.event.form.FormWorker')

    Settings settings

    Webapp webapp

    @Subscribe
    void onEvent(FormEvent event) {
        if (log.isInfoEnabled()) {
            log.info('received form event for Elasticsearch = {} {} checksum={}',
                    event, event.map, event.checksum())
        }
        // If no extension is registered as 'elasticsearch', the event is dropped without a log
        // message.
        ElasticsearchExtension elasticsearchExtension = webapp.extensions().get('elasticsearch') as ElasticsearchExtension
        if (elasticsearchExtension) {
            ElasticsearchService elasticsearchService = elasticsearchExtension.elasticsearchService
            // Groovy truth applies here, so a null or empty uid or tan skips indexing.
            if (event.map.uid && event.map.tan) {
                IndexRequestBuilder indexRequestBuilder = new IndexRequestBuilder(elasticsearchService.client(), IndexAction.INSTANCE)
                // For example, uid 'a1' and tan '42' give id 'a1/42', so resubmitting the same
                // pair replaces the stored document.
                String id = event.map.uid + '/' + event.map.tan
                event.map.eventtime = Instant.now().toString()
                event.map.checksum = event.checksum()
                // actionGet blocks the subscriber until Elasticsearch responds, and failures
                // surface as exceptions.
                indexRequestBuilder
                        .setIndex(settings.get('index'))
                        .setType(settings.get('type'))
                        .setId(id)
                        .setSource(event.map)
                        .execute()
                        .actionGet()
                if (log.isDebugEnabled()) {
                    log.debug('indexed into Elasticsearch: {}', event.map)
                }
            } else {
                log.warn('no uid or tan in form event, not indexing')
            }
        }
    }
}
