/*
 * A Groovy builder for PDF documents on PDFBox:
 * document { paragraph 'text'; image 'picture.png' } saves the PDF into the output stream,
 * with images read from files under the root folder.
 */
package org.obtedex.groovy.pdf.builder

import java.nio.file.Path
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfDocumentBuilder extends BuilderSupport {

    /**
     * Distances are in PDF user-space units, measured from the bottom-left corner of the page.
     */
    private static final float MARGIN = 50

    private static final float LEADING = 14

    private final Path root

    private final OutputStream out

    private PDDocument document

    private PDPageContentStream contents

    private float y

    PdfDocumentBuilder(Path root, OutputStream out) {
        this.root = root
        this.out = out
    }

    @Override
    protected void setParent(Object parent, Object child) {
    }

    @Override
    protected Object createNode(Object name) {
        // All createNode overloads funnel into the three-argument form, which does the drawing.
        createNode(name, null, null)
    }

    @Override
    protected Object createNode(Object name, Object value) {
        createNode(name, null, value)
    }

    @Override
    protected Object createNode(Object name, Map attributes) {
        createNode(name, attributes, null)
    }

    @Override
    protected Object createNode(Object name, Map attributes, Object value) {
        // Each node is drawn as soon as it is created, so elements appear in the order they are
        // called inside the document closure.
        switch (name) {
            case 'document':
                document = new PDDocument()
                newPage()
                break
            case 'paragraph':
                // Each text line reserves LEADING first, so its baseline sits one line below the
                // previous one.
                value.toString().readLines().each { line ->
                    room(LEADING)
                    contents.beginText()
                    contents.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12)
                    contents.newLineAtOffset(MARGIN, y)
                    contents.showText(line)
                    contents.endText()
                }
                // Leaves one extra line of space after the paragraph.
                y -= LEADING
                break
            case 'image':
                PDImageXObject image = PDImageXObject.createFromFile(root.resolve(value.toString()).toString(), document)
                // The width is capped at the page width minus both margins, and the height keeps
                // the aspect ratio: an image twice as wide as that space is drawn at half its
                // width and half its height.
                float width = Math.min(image.width as float, (float) (new PDPage().mediaBox.width - 2 * MARGIN))
                float height = (float) (image.height * width / image.width)
                // After room() moves y down, y is the image's lower-left corner.
                room(height)
                contents.drawImage(image, MARGIN, y, width, height)
                y -= LEADING
                break
            default:
                throw new IllegalArgumentException('unknown PDF element: ' + name)
        }
        // The node's value is its name, which lets nodeCompleted recognise the 'document' node.
        name
    }

    private void newPage() {
        // The previous page's content stream is closed before the next page gets its own stream.
        contents?.close()
        PDPage page = new PDPage()
        document.addPage(page)
        contents = new PDPageContentStream(document, page)
        // Drawing starts one margin below the top edge.
        y = page.mediaBox.height - MARGIN
    }

    /**
     * Moves down by the height of the next element, on a new page when it does not fit.
     */
    private void room(float height) {
        // For example, with y at 60 a 14-unit line would end at 46, below the 50-unit margin, so
        // it goes on a fresh page instead.
        if (y - height < MARGIN) {
            newPage()
        }
        y -= height
    }

    @Override
    protected void nodeCompleted(Object parent, Object node) {
        if (node == 'document') {
            // The last page's stream is closed before the document is saved to the output stream.
            contents.close()
            document.save(out)
            document.close()
        }
    }
}
