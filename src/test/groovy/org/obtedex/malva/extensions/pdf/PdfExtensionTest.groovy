/*
 * Checks that the pdf builder bound by PdfExtension renders a script's document into the response.
 * The webapp root is a temporary folder holding a small PNG, so the relative image name in the
 * script resolves against it.
 */
package org.obtedex.malva.extensions.pdf

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Test
import org.obtedex.content.settings.Settings
import org.obtedex.malva.MalvaBinding
import org.obtedex.malva.Response
import org.obtedex.malva.Webapp

class PdfExtensionTest {

    @Test
    void scriptWritesPdfIntoTheResponse() {
        Path root = Files.createTempDirectory('pdf')
        // A blank 20 by 10 image is enough, because only its presence as one embedded image is
        // checked.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), 'png', root.resolve('dot.png').toFile())
        Response response = new Response()
        MalvaBinding binding = new MalvaBinding()
        binding.setVariable('response', response)
        new PdfExtension('pdf', new Settings([:]), new Webapp('test', new Settings([:]), root)).prepareBinding(binding)
        new GroovyShell(binding).evaluate("pdf.document { paragraph 'Hello PDF'; image 'dot.png' }")
        // The PDF is read back from the bytes the builder wrote to the response's byte output.
        PDDocument document = Loader.loadPDF(response.bytesStreamOutput.toByteArray())
        assert new PDFTextStripper().getText(document).trim() == 'Hello PDF'
        // XObjectNames lists the page's image resources, so exactly one means the image was
        // embedded once.
        assert document.getPage(0).resources.XObjectNames.size() == 1
        document.close()
    }
}
