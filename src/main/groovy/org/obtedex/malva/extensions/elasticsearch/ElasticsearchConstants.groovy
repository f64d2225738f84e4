/*
 * Holds the default Elasticsearch index and type names for webapp sessions, multipart uploads,
 * logs and credentials, plus the settings keys under which a webapp can override each of them.
 * Implementers, such as ElasticsearchExtension, read a key from the webapp settings and fall back
 * to its matching default.
 */
package org.obtedex.malva.extensions.elasticsearch

/**
 * The Elasticsearch Webapp constants.
 */
public interface ElasticsearchConstants {

    /**
     * Each default here pairs with the *_INDEX_PARAMETER or *_INDEX_TYPE_PARAMETER key of the same
     * prefix further down.
     */
    String SESSIONS_DEFAULT_INDEX_NAME = ".webappsessions"

    String SESSIONS_DEFAULT_INDEX_TYPE_NAME = "sessions"
    
    String MULTIPARTS_DEFAULT_INDEX_NAME = ".webappmultiparts"

    String MULTIPARTS_DEFAULT_INDEX_TYPE_NAME = "multiparts"

    String LOG_DEFAULT_INDEX_NAME = ".webapplog"

    String LOG_DEFAULT_INDEX_TYPE_NAME = "log"

    String CREDENTIALS_DEFAULT_INDEX_NAME = ".webappcredentials"

    String CREDENTIALS_DEFAULT_INDEX_TYPE_NAME = "credentials"

    String SESSIONS_INDEX_PARAMETER = "sessions.index"
    
    String SESSIONS_INDEX_TYPE_PARAMETER = "sessions.indextype"
    
    String MULTIPARTS_INDEX_PARAMETER = "multiparts.index"
    
    String MULTIPARTS_INDEX_TYPE_PARAMETER = "multiparts.indextype"
    
    String LOG_INDEX_PARAMETER = "log.index"

    String LOG_INDEX_TYPE_PARAMETER = "log.indextype"
    
    String CREDENTIALS_INDEX_PARAMETER = "credentials.index"

    String CREDENTIALS_INDEX_TYPE_PARAMETER = "credentials.indextype"

    /**
     * The retention and index creation keys are not read by ElasticsearchExtension; they only name
     * settings.
     */
    String RETENTION_ENABLED_PARAMETER = "retention.enabled"
    
    String RETENTION_DELTA_PARAMETER = "retention.delta"

    String RETENTION_KEEP_PARAMETER = "retention.keep"

    String INDEX_CREATION_ENABLED_PARAMETER = "index.creation.enabled"
    
    String INDEX_CREATION_TIMESTAMP_PATTERN_PARAMETER = "index.creation.timestamp.pattern"
    
    String INDEX_CREATION_TIMESTAMP_ENABLED_PARAMETER = "index.creation.timestamp.enabled"
}
