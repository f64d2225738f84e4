/*
 * Resolves the Elasticsearch index a caller should write to and creates it on the cluster when it
 * is missing, optionally naming it as the base name followed by the current year, month and day.
 * createIndexIfNeeded works out the name and checks whether the index exists. A missing index is
 * built from classpath settings and mapping JSON, and an alias named after the base is then added
 * to it. Adding that alias can start a retention pass that deletes older indices sharing the base
 * prefix. The last name whose cluster calls succeeded is kept between calls, so a repeated name
 * skips the cluster calls.
 */
package org.obtedex.malva.elasticsearch

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaConstants
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesAction
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequestBuilder
import org.elasticsearch.action.admin.indices.create.CreateIndexAction
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder
import org.elasticsearch.action.admin.indices.delete.DeleteIndexAction
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsAction
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequestBuilder
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse
import org.elasticsearch.action.admin.indices.get.GetIndexAction
import org.elasticsearch.action.admin.indices.get.GetIndexRequestBuilder
import org.elasticsearch.action.admin.indices.get.GetIndexResponse
import org.elasticsearch.action.admin.indices.recovery.RecoveryAction
import org.elasticsearch.action.admin.indices.recovery.RecoveryRequestBuilder
import org.elasticsearch.client.ElasticsearchClient

class TimeStampedIndexName implements MalvaConstants, ElasticsearchConstants {

    private static final transient Logger log = LogManager.getLogger('org.obtedex.malva.elasticsearch.TimeStampedIndexName')

    private final Settings settings

    private final ElasticsearchClient client

    private String base

    /**
     * Name returned by the last createIndexIfNeeded call whose cluster calls succeeded; when the
     * next call resolves to the same name, it returns at once without checking existence or
     * creating anything.
     */
    private String previousIndexName

    TimeStampedIndexName(Settings settings, ElasticsearchClient client) {
        this.settings = settings
        this.client = client
    }

    /**
     * Returns the index name to use, whether or not it was created here; with index creation
     * turned off in settings it only resolves the name.
     */
    public String createIndexIfNeeded(String base, String indexType) {
        this.base = base
        // With timestamps enabled and the default pattern, base 'logs' becomes 'logs' followed by
        // a four-digit year, then a two-digit month, then a two-digit day; otherwise the base is
        // used unchanged.
        String index = settings.getAsBoolean(INDEX_CREATION_TIMESTAMP_ENABLED_PARAMETER, false)
                ? getTimestampedName(settings.get(INDEX_CREATION_TIMESTAMP_PATTERN_PARAMETER, '%s%04d%02d%02d'), base)
                : base
        if (!settings.getAsBoolean(INDEX_CREATION_ENABLED_PARAMETER, true)) {
            return index
        }
        if (index.equals(previousIndexName)) {
            return index
        }
        // Each cluster call below waits at most 5000 ms; any exception, including a timeout, is
        // logged as a warning and swallowed, and the name is still returned.
        try {
            IndicesExistsRequestBuilder indicesExistsRequestBuilder =
                    new IndicesExistsRequestBuilder(client, IndicesExistsAction.INSTANCE, index)
            IndicesExistsResponse indicesExistsResponse = indicesExistsRequestBuilder.execute().actionGet(5000L)
            if (!indicesExistsResponse.exists) {
                // The alias and retention steps run only right after this call has created the
                // index, not for an index that already existed.
                createIndex(base, index, indexType)
                log.info("index {} created", index)
                checkAlias(base, index)
            }
            // A recovery request for the index is sent on every uncached call, whether or not the
            // index was just created; its response is not used.
            RecoveryRequestBuilder recoveryRequestBuilder = new RecoveryRequestBuilder(client, RecoveryAction.INSTANCE)
            recoveryRequestBuilder.setIndices(index)
            recoveryRequestBuilder.execute().actionGet(5000L)
            // Recorded only when the block above did not end in a caught exception, so a later
            // call with the same name retries.
            previousIndexName = index
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn(e.getMessage())
            }
        }
        index
    }

    private String getTimestampedName(String pattern, String base) {
        Calendar calendar = Calendar.instance
        Integer year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added to get months 1 to 12.
        Integer month = calendar.get(Calendar.MONTH) + 1
        Integer day = calendar.get(Calendar.DAY_OF_MONTH)
        sprintf(pattern, base, year, month, day)
    }

    private void createIndex(String base, String index, String type) {
        // Looks first for a base-specific resource such as 'logs-settings.json', then falls back
        // to the generic settings.json; the mapping below is resolved the same way.
        URL url = getClass().getResource('/org/obtedex/elasticsearch/webapp/' + base + '-settings.json')
        InputStream indexSettingsInput = url != null ? url.openStream() : null
        if (indexSettingsInput == null) {
            indexSettingsInput = getClass().getResource("/org/obtedex/elasticsearch/webapp/settings.json").openStream()
        }
        if (indexSettingsInput == null) {
            throw new IllegalArgumentException("no index settings")
        }
        url = getClass().getResource('/org/obtedex/elasticsearch/webapp/' + base + '-mapping.json')
        InputStream indexMappingsInput = url != null ? url.openStream() : null
        if (indexMappingsInput == null) {
            indexMappingsInput = getClass().getResource("/org/obtedex/elasticsearch/webapp/mapping.json").openStream()
        }
        if (indexMappingsInput == null) {
            throw new IllegalArgumentException("no index mapping")
        }
        newIndex(index, type, indexSettingsInput, indexMappingsInput)
    }

    private void newIndex(String index, String type, InputStream settingsStream, InputStream mappingStream) {
        // The settings stream is parsed as JSON, and the result becomes the new index's settings.
        Settings.Builder settingsBuilder = Settings.settingsBuilder()
                .loadFromStream('.json', settingsStream)
        if (log.isDebugEnabled()) {
            log.debug("found settings: {}", settingsBuilder.build().getAsStructuredMap())
        }
        CreateIndexRequestBuilder createIndexRequestBuilder = new CreateIndexRequestBuilder(client, CreateIndexAction.INSTANCE, index)
                .setSettings(settingsBuilder.build().getAsStructuredMap())
        if (mappingStream != null) {
            StringWriter sw = new StringWriter()
            // Reads the whole mapping stream into a string, which is sent as the mapping for the
            // given type.
            sw << new InputStreamReader(mappingStream)
            if (log.isDebugEnabled()) {
                log.debug("found mapping: {}", sw.toString())
            }
            createIndexRequestBuilder.addMapping(type, sw.toString())
        }
        createIndexRequestBuilder.execute().actionGet(5000L)
        log.debug("index {} with mapping {} created", index, type)
    }

    public void checkAlias(String base, String timestampedName) {
        // With timestamps disabled the index name equals the base, so no alias is added and no
        // retention pass runs.
        if (base == timestampedName) {
            return
        }
        addAlias(base, timestampedName)
    }

    private void addAlias(String base, String timestampedName) {
        IndicesAliasesRequestBuilder indicesAliasesRequestBuilder = new IndicesAliasesRequestBuilder(client, IndicesAliasesAction.INSTANCE)
        // The timestamped index gets an alias equal to the base, so clients can address it by the
        // base name.
        indicesAliasesRequestBuilder.addAlias(timestampedName, base)
                .execute().actionGet(5000L)

        if (log.isInfoEnabled()) {
            log.info("retention policy: enabled={} delta={} keep={}",
                    settings.getAsBoolean(RETENTION_ENABLED_PARAMETER, false),
                    settings.getAsInt(RETENTION_DELTA_PARAMETER, 48),
                    settings.getAsInt(RETENTION_KEEP_PARAMETER, 2))
        }
        if (settings.getAsBoolean(RETENTION_ENABLED_PARAMETER, false)) {
            performRetentionPolicy(base, timestampedName,
                    settings.getAsInt(RETENTION_DELTA_PARAMETER, 48),
                    settings.getAsInt(RETENTION_KEEP_PARAMETER, 2))
        }
    }

    private void performRetentionPolicy(String base, String timestampedName, int delta, int keep) {
        GetIndexRequestBuilder getIndexRequestBuilder = new GetIndexRequestBuilder(client, GetIndexAction.INSTANCE)
        GetIndexResponse getIndexResponse = getIndexRequestBuilder.execute().actionGet(5000L)
        // Splits a name into a non-greedy prefix and its trailing digits, e.g. 'logs100' gives
        // prefix 'logs' and number 100; names without trailing digits are ignored.
        Pattern pattern = Pattern.compile('^(.*?)(\\d+)$')
        List indices = []
        // Collects every other index whose prefix equals the base, leaving out the current index.
        getIndexResponse.indices.each { String s ->
            Matcher m = pattern.matcher(s)
            if (m.matches()) {
                if (base.equals(m.group(1))) {
                    if (!s.equals(timestampedName)) {
                        indices.add(s)
                    }
                }
            }
        }
        if (indices.isEmpty()) {
            // nothing to do
            return
        }
        // With keep above zero, nothing is deleted when there are fewer candidates than keep.
        if (keep > 0) {
            if (indices.size() < keep) {
                // fewer indices than the number to keep
                return
            }
        }
        List indicesToDelete = []
        Matcher m1 = pattern.matcher(timestampedName)
        if (m1.matches()) {
            Integer i1 = number(m1.group(2))
            indices.each { s ->
                Matcher m = pattern.matcher(s)
                if (m.matches()) {
                    Integer i2 = number(m.group(2))
                    // Counts the current index plus the candidates not yet marked. Example:
                    // current 'a100', candidates 'a40', 'a60', 'a90', delta 48, keep 3: for 'a40'
                    // kept is 4 and 100 minus 40 is 60, which exceeds 48, so it is marked; 'a60'
                    // and 'a90' are within 48 and stay.
                    int kept = 1 + indices.size() - indicesToDelete.size()
                    if (delta > 0) {
                        // Eight-digit numbers are compared as days, so delta is measured in days
                        // across month and year ends; other numbers in units of that number.
                        if (i1 - i2 > delta) {
                            if (kept >= keep) {
                                indicesToDelete.add(s)
                            }
                        }
                    }
                }
            }
        }
        if (indicesToDelete.isEmpty()) {
            return
        }
        log.info("retention policy: deleting indices {}", indicesToDelete)
        // All marked indices are removed in a single delete request.
        DeleteIndexRequestBuilder deleteIndexRequestBuilder =
                new DeleteIndexRequestBuilder(client, DeleteIndexAction.INSTANCE,
                        indicesToDelete as String[])
        deleteIndexRequestBuilder.execute().actionGet(5000L)
    }

    /**
     * Turns trailing digits into the number that retention subtracts: eight digits, as the
     * default year, month and day pattern writes them, become a day count; others stay as read.
     */
    private static Integer number(String digits) {
        digits.length() == 8 ? LocalDate.parse(digits, DateTimeFormatter.BASIC_ISO_DATE).toEpochDay() as Integer
                : Integer.parseInt(digits)
    }

}
