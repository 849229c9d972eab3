package com.garvilia.xml;

/**
 * XMLHNDLR
 * Implemented by the caller and handed to XMLPARSER, which calls it
 * for each token of the parse.
 */
public interface XMLHNDLR
	{
	// A start tag, or the start of a self-closing tag
	public void startElement(
		String nameSpace,
		String localName,
		String rawName,
		ATTS atts) throws Exception;
	
	// An end tag, or the end of a self-closing tag
	public void endElement(
		String nameSpace,
		String localName,
		String rawName) throws Exception;
	
	// A processing instruction such as <?xml ...?>
	public void ProcessingInstruction(
		String localName,
		ATTS atts) throws Exception;
	
	// Text between tags
	public void AppendText(String text);
	
	// The body of a CDATA section
	public void AppendCDATA(String text);
	
	// The body of a comment
	public void AppendComment(String comment);
	
	// The name of a DOCTYPE
	public void DocType(String docType);
	}
