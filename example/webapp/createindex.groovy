// creates the webapp indices when needed and answers their names
[sessions   : elasticsearch.createSessionIndexIfNeeded(),
 log        : elasticsearch.createLogIndexIfNeeded(),
 multiparts : elasticsearch.createMultipartsIndexIfNeeded(),
 credentials: elasticsearch.createCredentialsIndexIfNeeded()]
