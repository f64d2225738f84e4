/*
 * User name and password as given at sign-in.
 */
package org.obtedex.malva.security.profile

class UserPasswordToken {

    final String username

    final String password

    UserPasswordToken(String username, String password) {
        this.username = username
        this.password = password
    }
}
