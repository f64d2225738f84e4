// writes a PDF into the response
pdf.document {
    paragraph 'Hello from Malva'
    paragraph "Made for ${params.name ?: 'you'}"
}
