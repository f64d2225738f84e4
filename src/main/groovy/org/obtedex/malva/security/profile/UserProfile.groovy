/*
 * The user of a request; no ID means nobody is signed in.
 */
package org.obtedex.malva.security.profile

interface UserProfile {

    String getId()
}
