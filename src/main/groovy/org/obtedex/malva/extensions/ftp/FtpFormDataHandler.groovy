/*
 * Accepts an uploaded request body and pushes each accepted document to FTP through the FtpService
 * that FtpExtension placed in the binding. handle parses the body as MIME multipart and visits the
 * parts in order. A part named key sets the file key, and every other named part whose content
 * type is in mimeTypes is uploaded with front matter describing the request and the part. A body
 * with no parts is uploaded whole when an x-file-key header is present. The list of uploaded part
 * descriptors is written back to the binding for later handlers or scripts.
 */
package org.obtedex.malva.extensions.ftp

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import java.time.Instant

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.io.BytesReference
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaConstants
import org.obtedex.malva.MalvaHandler
import org.obtedex.malva.Request
import org.obtedex.malva.mime.MimeMultipartParser
import org.obtedex.malva.random.UUIDGenerator
import org.obtedex.malva.security.profile.UserProfile

/**
 * A form data handler uploads incoming documents to a FTP folder.
 * <p>
 * The file key is taken from a form part named <code>key</code>, the
 * <code>key</code> parameter, or the <code>x-file-key</code> request header.
 * Only parts with an accepted media type are uploaded.
 * </p>
 *
 */
class FtpFormDataHandler implements MalvaHandler, MalvaConstants {

    /**
     * A UUID generator for unique IDs.
     */
    private static final UUIDGenerator uuidGenerator = new UUIDGenerator()

    private static final transient Logger log = LogManager.getLogger('org.obtedex.malva.extensions.ftp.FtpFormDataHandler')

    final String name

    final Settings settings

    /**
     * A set of acceptable file types, defined by their media type.
     */
    final Set<String> mimeTypes

    @Inject
    FtpFormDataHandler(@Assisted String name, @Assisted Settings settings) {
        this.name = name
        this.settings = settings
        // The settings array is turned into a mutable HashSet so the defaults below can be added
        // when nothing is configured.
        this.mimeTypes = settings.getAsArray('mimetypes') as HashSet
        if (mimeTypes.isEmpty()) {
            // Defaults apply only when the mimetypes setting yields no entries, and a configured
            // list replaces them entirely rather than extending them.
            def types = ['application/pdf', '.application/pdf.',
                    'application/binary', 'application/download', 'application/download-file',
                    'application/downloadfile', 'application/force-download', 'application/force_download',
                    'application/oclet-stream', 'application/octec-stream', 'application/octect-stream',
                    'application/octed-stream', 'application/octet', 'application/octet-binary',
                    'application/octet-stream', 'application/octet_stream', 'application/octetstream',
                    'application/octlet-stream', 'application/save', 'application/save-as',
                    'application/stream', 'application/unknown', 'application/x-download',
                    'application/x-file-download', 'application/x-force-download', 'application/x-forcedownload',
                    'application/x-octet-stream', 'application/x-octets', 'application/x-octetstream',
                    'application/x-unknown', 'application/x-unknown-application-octet-stream',
                    'application/x-unknown-content-type', 'application/x-unknown-octet-stream']
            this.mimeTypes.addAll(types)
        }
    }

    /**
     * Handling a message means to receive potentially more than one documents in a multipart request,
     * and decide what to do with the content
     * @param binding the binding
     */
    @Override
    void handle(MalvaBinding binding) {
        log.info('receiving multiparts start')
        Request request = binding.getVariable(MALVA_REQUEST_BINDING) as Request
        Map headers = request.headers
        Map params = binding.getVariable(PARAMS_BINDING) as Map
        String contentType = headers.get('content-type')
        BytesReference body = request.body
        FtpService ftpService = binding.getVariable(FtpConstants.FTP_OBJECT_BINDING) as FtpService
        UserProfile userProfile = binding.getVariable(USER_PROFILE_BINDING) as UserProfile
        // key is captured by the closure below, so a value set while handling one part carries
        // over to every later part.
        String key = null
        List multiparts = []
        MimeMultipartParser multipartInput = new MimeMultipartParser(contentType, body)
        // An empty part list, whatever its cause, sends the request down the single-body branch.
        if (!multipartInput.parts().isEmpty()) {
            // multipart
            multipartInput.parts().each { part ->
                if (part.headers.get('name') == null) {
                    log.warn("part name is not set, skipping")
                    // return only ends this closure call, so the loop moves on to the next part.
                    return
                }
                // A part with no content type counts as text.
                boolean isText = !part.headers.containsKey('content-type') ||
                        part.headers.get('content-type').toString().startsWith('text')
                if ('key'.equals(part.headers.get('name'))) {
                    // A key part with a non-text content type clears the key, so later parts fall
                    // back to the key parameter or header. Parts are handled in order, so a key
                    // part only affects the file parts that come after it.
                    key = isText ? part.body.toUtf8() : null
                } else {
                    String partContentType = part.headers.get('content-type')
                    // A part without a content type is matched as the empty string, which passes
                    // only if the mime type set contains that string.
                    if (partContentType == null) {
                        partContentType = ''
                    }
                    // key may have been set for single- or mutipart
                    if (key == null) {
                        // The lookup order is form part, then the key parameter, then the
                        // x-file-key header, and once found the key is reused for later parts.
                        key = params.get('key')
                    }
                    if (key == null) {
                        key = headers.get('x-file-key')
                    }
                    // Membership is an exact string match, so a content type carrying parameters
                    // such as a charset is rejected unless that exact string is listed.
                    if (mimeTypes.contains(partContentType)) {
                        // A fresh id is made for each uploaded part. The same id goes into the
                        // multiparts entry and the front matter, tying the binding result to the
                        // upload.
                        String id = uuidGenerator.base64UUID
                        log.warn('received part {} with key {}', id, key)
                        multiparts << [id:id,key:key,contenttype:partContentType]
                        log.debug('executing FTP upload')
                        // contenttype is the whole request's content type, while partcontenttype
                        // is the part's own. The call runs inside the loop, so an exception from
                        // it stops the remaining parts.
                        ftpService.uploadWithFrontMatter(userProfile, [
                            id:id,
                            key:key,
                            timestamp:Instant.now().toString(),
                            requestheaders:headers,
                            contenttype:contentType,
                            type:multipartInput.type(),
                            subtype:multipartInput.subType(),
                            uri:binding.getVariable(URI_BINDING),
                            path:binding.getVariable(PATH_BINDING),
                            params:params,
                            partheaders:part.headers,
                            partlength:part.length,
                            partcontenttype:partContentType,
                            partbody:part.body])
                        log.warn('uploading done for part {}', id)
                    } else {
                        log.warn('unrecognized part content type = {}', partContentType)
                    }
                }
            }
        } else {
            // no multipart, get (optional) key from header
            key = headers.get('x-file-key')
            log.debug('non-multi-part, key={}', key)
            // By Groovy truth, a missing or empty key skips the upload. Only key and partbody are
            // sent, without the other front-matter fields.
            if (body && key) {
                log.debug('executing FTP upload')
                ftpService.uploadWithFrontMatter(userProfile, [key:key, partbody:body])
                log.debug('uploading done for {}', key)
            } else {
                log.debug('not uploading :(')
            }
        }
        // This is set on every path. After a single-body upload, or when no part matched, the list
        // is empty.
        binding.setVariable(MULTIPARTS_BINDING, multiparts)
        log.info('received multiparts done: {}', multiparts)
    }

}
