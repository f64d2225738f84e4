/*
 * Plugs FTP access into the web application as an extension. Guice assisted injection fills the
 * constructor, which builds a single FtpService from the extension settings and the webapp.
 * prepareBinding exposes that service to scripts and handlers through each binding. list and
 * retrieve pass their arguments straight through to the same service.
 */
package org.obtedex.malva.extensions.ftp

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaExtension
import org.obtedex.malva.Webapp
import org.obtedex.malva.security.profile.UserProfile

/**
 * FTP extension.
 *
 */
class FtpExtension implements MalvaExtension {

    private static final transient Logger log = LogManager.getLogger('org.obtedex.malva.extensions.ftp.FtpExtension')

    final String name

    final Settings settings

    final Webapp webapp

    final FtpService ftpService

    @Inject
    FtpExtension(@Assisted String name, @Assisted Settings settings, @Assisted Webapp webapp) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
        // One service per extension instance, and prepareBinding, list and retrieve all use this
        // same object.
        this.ftpService = new FtpService(settings, webapp)
    }

    @Override
    FtpExtension object() {
        this
    }

    @Override
    void shutdown() {

    }

    @Override
    void prepareBinding(MalvaBinding binding) {
        // FtpFormDataHandler reads the service back from this key, so prepareBinding must run on a
        // binding before that handler handles it.
        binding.setVariable(FtpConstants.FTP_OBJECT_BINDING, ftpService)
    }

    /**
     * List a FTP folder.
     * @param path a path
     */
    Object list(UserProfile userProfile, String key, String path) {
        return ftpService.list(userProfile, key, path)
    }

    /**
     * Retrieve a file from a FTP folder.
     * @param path the file path on the FTP host
     * @param outputStream the output stream to write the storage object to
     */
    Object retrieve(UserProfile userProfile, String key, String path, String name, OutputStream outputStream) {
        return ftpService.retrieve(userProfile, key, path, name, outputStream)
    }
}
