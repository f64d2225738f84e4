/*
 * Stand-in for the outside FTP server: starts Apache FtpServer on 127.0.0.1 with anonymous login
 * and write access in the given home folder. Arguments: [port] [home folder].
 */
package org.obtedex.stubs

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission

class FtpServerLauncher {

    static FtpServer start(int port, File home) {
        home.mkdirs()
        FtpServerFactory serverFactory = new FtpServerFactory()
        ListenerFactory listenerFactory = new ListenerFactory()
        listenerFactory.serverAddress = '127.0.0.1'
        listenerFactory.port = port
        serverFactory.addListener('default', listenerFactory.createListener())
        ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory()
        connectionConfigFactory.anonymousLoginEnabled = true
        serverFactory.connectionConfig = connectionConfigFactory.createConnectionConfig()
        BaseUser user = new BaseUser()
        user.name = 'anonymous'
        user.homeDirectory = home.absolutePath
        user.authorities = [new WritePermission()]
        serverFactory.userManager.save(user)
        FtpServer server = serverFactory.createServer()
        server.start()
        server
    }

    static void main(String[] args) {
        int port = args ? args[0] as int : 2121
        File home = new File(args.length > 1 ? args[1] : 'target/ftp')
        start(port, home)
        println "FTP server started on 127.0.0.1:${port} with home ${home.absolutePath}"
    }
}
