package org.obtedex.malva.elasticsearch

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.elasticsearch.action.bulk.BulkProcessor
import org.elasticsearch.action.bulk.BulkRequest
import org.elasticsearch.action.bulk.BulkResponse
import org.elasticsearch.client.Client
import org.elasticsearch.client.ElasticsearchClient
import org.elasticsearch.client.transport.TransportClient
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.common.transport.InetSocketTransportAddress
import org.elasticsearch.common.unit.TimeValue
import org.jboss.netty.channel.DefaultChannelFuture

/**
 * The transport client helper sets up an Elasticsearch transport client
 * together with a bulk processor.
 */
class TransportClientHelper {

    /**
     * Transport client is the base access channel to Elasticsearch cluster.
     */
    private final ElasticsearchClient client

    /**
     * The bulk processor is an abstraction to buffer requests in a queue
     * and to flush this queue when certain criteria are met.
     */
    private final BulkProcessor bulkProcessor

    private static final transient Logger log = LogManager.getLogger('org.obtedex.malva.elasticsearch.TransportClientHelper')

    TransportClientHelper(String cluster, String[] hostAndPort, Settings transportSettings) {
        DefaultChannelFuture.setUseDeadLockChecker(false)
        Settings settings = Settings.settingsBuilder()
                .put("cluster.name", cluster)
                .put("client.transport.sniff", false)
                .put("client.transport.nodes_sampler_interval", "1m")
                .put("client.transport.ping_timeout", "1m")
                .put(transportSettings)
                .build()
        TransportClient client = new TransportClient.Builder().settings(settings).build()
        hostAndPort.each { spec ->
            def hostPort = spec.split(':')
            def host = hostPort[0]
            // a spec without a port falls back to the default transport port
            def port = hostPort.length > 1 ? hostPort[1] : null
            if (!port) {
                port = '9300'
            }
            client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), Integer.valueOf(port)))
        }
        this.client = client
        this.bulkProcessor = createBulkProcessor(client)
    }

    private static BulkProcessor createBulkProcessor(Client client) {
        BulkProcessor.Builder builder = BulkProcessor.builder(client, new BulkProcessor.Listener() {

            @Override
            void beforeBulk(long executionId, BulkRequest request) {
                log.debug("before bulk {}", executionId)
            }

            @Override
            void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                log.debug("after bulk {}", executionId)
            }

            @Override
            void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                log.error("error after bulk {}", failure.getMessage())
            }
        })
        // flush every 5 seconds
        builder.setFlushInterval(TimeValue.timeValueSeconds(5))
        builder.build()
    }

    ElasticsearchClient client() {
        client
    }

    BulkProcessor bulkProcessor() {
        bulkProcessor
    }
}
