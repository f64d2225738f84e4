package org.obtedex.malva.extensions.ftp

/**
 * FTP constants.
 *
 */
interface FtpConstants {

    /**
     * FTP binding.
     */
    String FTP_OBJECT_BINDING = '.ftp'

    /**
     * FTP host parameter name.
     */
    String FTP_HOST_PARAMETER = 'host'

    /**
     * FTP time zone parameter name.
     */
    String FTP_TIMEZONE_PARAMETER = 'timezone'

}
