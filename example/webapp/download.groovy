// copies the FTP file <key>/<path>/<name> into the response
import org.obtedex.malva.ResponseStatus

if (!ftp.retrieve(userProfile, params.key, params.path, params.name, response.bytesStreamOutput)) {
    response.responseStatus = ResponseStatus.NOT_FOUND
}
null
