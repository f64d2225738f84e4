/*
 * Finds the user profile for credentials, or for a user ID kept in a session.
 */
package org.obtedex.malva.security.authenticator

import org.obtedex.malva.security.profile.UserPasswordToken
import org.obtedex.malva.security.profile.UserProfile

interface Authenticator {

    UserProfile findUserProfile(UserPasswordToken token)

    UserProfile findUserProfile(String userID, String effectiveUserID)

    void close()
}
