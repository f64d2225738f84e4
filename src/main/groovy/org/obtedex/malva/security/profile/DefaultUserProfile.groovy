/*
 * A user profile with the user ID and the effective user ID.
 */
package org.obtedex.malva.security.profile

class DefaultUserProfile implements UserProfile {

    private String id

    private String effectiveId

    String getId() {
        id
    }

    DefaultUserProfile setId(String id) {
        this.id = id
        this
    }

    String getEffectiveId() {
        effectiveId
    }

    DefaultUserProfile setEffectiveId(String effectiveId) {
        this.effectiveId = effectiveId
        this
    }
}
