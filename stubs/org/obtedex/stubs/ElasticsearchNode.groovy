/*
 * Stand-in for the outside Elasticsearch cluster: starts an embedded Elasticsearch 2.4.6 node on
 * 127.0.0.1. Arguments: [data folder] [http port] [transport port]; without a folder the data goes
 * to a temporary one.
 */
package org.obtedex.stubs

import java.nio.file.Files
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.node.Node
import org.elasticsearch.node.NodeBuilder

class ElasticsearchNode {

    static Node start(String cluster, String home, int httpPort, int transportPort) {
        Node node = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
                .put('cluster.name', cluster)
                .put('path.home', home ?: Files.createTempDirectory('elasticsearch').toString())
                .put('network.host', '127.0.0.1')
                .put('http.port', httpPort)
                .put('transport.tcp.port', transportPort)
                .put('discovery.zen.ping.unicast.hosts', '127.0.0.1:' + transportPort)
                .build()).node()
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get()
        node
    }

    static void main(String[] args) {
        start('elasticsearch', args ? args[0] : null, args.length > 1 ? args[1] as int : 9200,
                args.length > 2 ? args[2] as int : 9300)
        println 'Elasticsearch node started on 127.0.0.1'
        Thread.currentThread().join()
    }
}
