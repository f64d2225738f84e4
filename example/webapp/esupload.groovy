// ElasticsearchFormDataHandler has handed each part to Elasticsearch before this script
[received: request.headers.'content-type']
