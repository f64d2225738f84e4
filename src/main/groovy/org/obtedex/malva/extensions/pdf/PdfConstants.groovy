/*
 * Holds the binding variable name under which the PDF document builder is published.
 */
package org.obtedex.malva.extensions.pdf

/**
 * PDF constants.
 */
interface PdfConstants {

    String PDF_OBJECT_BINDING = 'pdf'

}
