/*
 * Names under which Malva puts the request objects into a script binding.
 */
package org.obtedex.malva

interface MalvaConstants {

    String MALVA_REQUEST_BINDING = 'request'

    String MALVA_RESPONSE_BINDING = 'response'

    String PARAMS_BINDING = 'params'

    String URI_BINDING = 'uri'

    String PATH_BINDING = 'path'

    String HTTP_PROTOCOL_BINDING = 'protocol'

    String ACCESS_LOGGER_BINDING = 'accessLogger'

    String ERROR_LOGGER_BINDING = 'errorLogger'

    String USER_PROFILE_BINDING = 'userProfile'

    String MULTIPARTS_BINDING = 'multiparts'

    String EVENT_BUS_BINDING = 'eventBus'
}
