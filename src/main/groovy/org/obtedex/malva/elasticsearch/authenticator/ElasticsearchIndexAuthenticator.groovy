/*
 * Authenticates users against records stored in an Elasticsearch index, and resolves profiles for
 * known user IDs. Both lookups take the client that ElasticsearchService holds for this webapp and
 * read the index and type names from the settings, with defaults. Each then fetches at most one
 * hit by matching the _uid field. findUserProfile(token) also compares the stored password, either
 * as plain text or as a {sha} hash, while findUserProfile(userID, effectiveUserID) only checks
 * that the record exists. Every miss, including a missing index, returns a profile without an ID.
 */
package org.obtedex.malva.elasticsearch.authenticator

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import org.elasticsearch.action.search.SearchAction
import org.elasticsearch.action.search.SearchRequestBuilder
import org.elasticsearch.action.search.SearchResponse
import org.elasticsearch.index.IndexNotFoundException
import org.elasticsearch.index.query.QueryBuilders
import org.obtedex.content.settings.Settings
import org.obtedex.groovy.crypt.CryptUtil
import org.obtedex.malva.MalvaConstants
import org.obtedex.malva.Webapp
import org.obtedex.malva.elasticsearch.ElasticsearchService
import org.obtedex.malva.extensions.elasticsearch.ElasticsearchConstants
import org.obtedex.malva.security.authenticator.Authenticator
import org.obtedex.malva.security.profile.DefaultUserProfile
import org.obtedex.malva.security.profile.UserPasswordToken
import org.obtedex.malva.security.profile.UserProfile

/**
 * The Elasticsearch index authenticator searches for user records in an Elasticsearch index.
 *
 */
class ElasticsearchIndexAuthenticator implements Authenticator, MalvaConstants, ElasticsearchConstants {

    /**
     * The name of the authenticator
     */
    final String name

    /**
     * The settings for the authenticator
     */
    final Settings settings

    /**
     * The configured Malva webapp
     */
    final Webapp webapp

    /**
     * The Elasticsearch service for accessing Elasticsearch in this authenticator
     */
    final ElasticsearchService elasticsearchService

    /**
     * Guice assisted injection: name, settings and webapp come from the factory call, and the
     * service comes from the injector.
     */
    @Inject
    ElasticsearchIndexAuthenticator(
            @Assisted String name,
            @Assisted Settings settings,
            @Assisted Webapp webapp,
            ElasticsearchService elasticsearchService) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        this.elasticsearchService = elasticsearchService
    }

    @Override
    UserProfile findUserProfile(UserPasswordToken token) {
        DefaultUserProfile userProfile = new DefaultUserProfile()
        // Resources are looked up per webapp; if none is registered, the empty profile is returned
        // without querying.
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        if (!resource) {
            return userProfile
        }
        try {
            String index = settings.get(CREDENTIALS_INDEX_PARAMETER, CREDENTIALS_DEFAULT_INDEX_NAME)
            String type = settings.get(CREDENTIALS_INDEX_TYPE_PARAMETER, CREDENTIALS_DEFAULT_INDEX_TYPE_NAME)
            String id = token.username
            // The Elasticsearch _uid joins type and id with '#', so type users and username alice
            // give users#alice.
            String uid = type + '#' + id
            SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(resource.client, SearchAction.INSTANCE)
            // Only the name and password stored fields are fetched. actionGet waits at most 5000
            // ms, and a timeout or any failure other than a missing index propagates to the
            // caller.
            SearchResponse response = searchRequestBuilder
                    .setIndices(index)
                    .setQuery(QueryBuilders.termQuery("_uid", uid))
                    .setSize(1)
                    .addFields('name', 'password')
                    .execute().actionGet(5000L)
            if (response.hits.totalHits == 0) {
                return userProfile
            }
            String password = response.hits.hits[0].field('password').value
            // Stored values without the {sha} prefix are compared as plain text; this branch
            // returns a fresh profile carrying only the ID.
            if (!password.startsWith('{sha}') && token.password == password) {
                return new DefaultUserProfile().setId(id)
            }
            if (password.startsWith('{sha}')) {
                // The whole stored value, prefix included, is compared, so a match needs
                // CryptUtil.sha to produce that same prefixed form.
                String cryptHash = CryptUtil.sha(token.password)
                if (cryptHash == password) {
                    return userProfile.setId(id)
                }
            }
        } catch (IndexNotFoundException e) {
            // ignore
        }
        // Reached on a wrong password or a missing index, returning a profile with no ID.
        return userProfile
    }

    @Override
    UserProfile findUserProfile(String userID, String effectiveUserID) {
        DefaultUserProfile userProfile = new DefaultUserProfile()
        ElasticsearchService.ElasticsearchResource resource = elasticsearchService.resources.get(webapp)
        if (!resource) {
            return userProfile
        }
        try {
            String index = settings.get(CREDENTIALS_INDEX_PARAMETER, CREDENTIALS_DEFAULT_INDEX_NAME)
            String type = settings.get(CREDENTIALS_INDEX_TYPE_PARAMETER, CREDENTIALS_DEFAULT_INDEX_TYPE_NAME)
            String uid = type + '#' + userID
            SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(resource.client, SearchAction.INSTANCE)
            SearchResponse response = searchRequestBuilder
                    .setIndices(index)
                    .setQuery(QueryBuilders.termQuery("_uid", uid))
                    .setSize(1)
                    .addFields('name', 'password')
                    .execute().actionGet(5000L)
            if (response.hits.totalHits == 0) {
                return userProfile
            }
            // Here the record's existence is enough: no password is checked, and the effective ID
            // is recorded alongside the ID.
            userProfile.setId(userID)
            userProfile.setEffectiveId(effectiveUserID)
        } catch (IndexNotFoundException e) {
            // ignore
        }
        return userProfile
    }

    /**
     * There is nothing to release, because the client belongs to the service's resource.
     */
    @Override
    void close() {

    }
}
