/*
 * Exposes a PDF document builder to scripts through their binding. The extension is built with a
 * name, settings and webapp. When prepareBinding runs, it takes the response already stored in the
 * binding and wraps that response's byte stream output in a PdfDocumentBuilder rooted at the
 * webapp root. It then stores the builder under the pdf binding name.
 */
package org.obtedex.malva.extensions.pdf

import com.google.inject.Inject
import com.google.inject.assistedinject.Assisted

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.settings.Settings
import org.obtedex.groovy.pdf.builder.PdfDocumentBuilder
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.MalvaExtension
import org.obtedex.malva.Response
import org.obtedex.malva.Webapp

/**
 * PDF extension.
 */
class PdfExtension implements MalvaExtension<PdfExtension> {

    private final static Logger log = LogManager.getLogger('org.obtedex.malva.extensions.pdf.PdfExtension')

    final String name

    final Settings settings

    final Webapp webapp

    @Inject
    PdfExtension(@Assisted String name, @Assisted Settings settings, @Assisted Webapp webapp) {
        this.name = name
        this.settings = settings
        this.webapp = webapp
    }

    @Override
    PdfExtension object() {
        return this
    }

    @Override
    void prepareBinding(MalvaBinding binding) {
        // Relies on the response having been bound before this extension prepares the binding.
        Response response = binding.getVariable(MALVA_RESPONSE_BINDING) as Response
        OutputStream out = response.bytesStreamOutput
        // The builder writes straight into the response's byte stream, so whatever it renders
        // lands in the response output.
        PdfDocumentBuilder builder = new PdfDocumentBuilder(webapp.root(), out)
        binding.setVariable(PdfConstants.PDF_OBJECT_BINDING, builder)
    }

    @Override
    void shutdown() {
    }
}
