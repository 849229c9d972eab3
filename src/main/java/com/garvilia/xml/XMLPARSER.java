package com.garvilia.xml;

import com.garvilia.util.BASUTIL;
import com.garvilia.util.MCTRACE;

import java.util.Vector;

/**
 * XMLPARSER
 * Class that manages the parse of an xml string and orchestrates
 * the use of the XMLHNDLR
 */
public class XMLPARSER
	{
	// Debugging statics
	//
	private static final boolean DEBUG	   = true;
	private static final boolean DEBUG_TIMES = false;
	private static final String CLASS = "XMLPARSER";	
	
	// Indicator statics.  Mainly used by the handler to determine what
	// kind of processing is going on.
	//
	public final static char APOS			 = '\'';
	public final static char QUOTE		   = '\"';	
	public final static char INDICATOR_END   = '/';
	public final static char INDICATOR_PI	= '?';
	public final static char TAG_OPEN		= '<';
	public final static char TAG_CLOSE	   = '>';
	private final static String COMMENT_INDICATOR = "!--";
	private final static String COMMENT_START = "<!--";
	private final static String COMMENT_END   = "-->";
	private final static String CDATA_INDICATOR = "![CDATA[";
	private final static String CDATA_START = "<![CDATA[";
	private final static String CDATA_END   = "]]>";
	private final static String DOC_TYPE = "!DOCTYPE";
	private final static String SINGLE_TAG   = "/>";	
	public final static String PI_CTC_PREFIX = "ctc";
	public final static String PI_Define = "ctcDefine";
	public final static String PI_Define_ATTR_Attribute = "Attribute";
	public final static String PI_Define_ATTR_Value = "Value";
	public final static String PI_Define_VariableStart = "${";
	public final static String PI_Define_VariableEnd  = "}";
	
	// Members
	//
	private XMLHNDLR		  Handler;
	private String FileContents;
	private ATTS			  Atts;
	
	// The message component
	private MCTRACE MC;
	
	
	
	// Return types for the tokenizer
	//
	private static final String IGNORED		 = "";
	/**
	 * These values are compared only against XMLToken.Type in this class, so they need only be
	 * distinct.
	 */
	private static final int START_ELEMENT	  = 0;
	private static final int END_ELEMENT		= 1;
	private static final int TEXT			   = 2;
	private static final int COMMENT			= 3;
	private static final int PROCESS_INSTRUCTION= 4;
	private static final int XMLTOKEN_DOC_TYPE = 5;
	private static final int CDATA	   = 6;
	
	
	
	
	/**
	 * Constructor.
	 */
	public XMLPARSER(MCTRACE mc)
		{
		// Init our members
		MC = mc;
		InitializeAtts();
		}
	
		
	/**
	 * Constructor
	 */
	public XMLPARSER(String xmlFileContents, XMLHNDLR handler, MCTRACE mc) throws Exception
		{
		// Init our members
		MC = mc;
		// DoParse reads both the source and the handler, so both must be set first. The parse runs
		// inside this constructor, and tokenizer exceptions escape construction.
		SetSource(xmlFileContents);
		SetContentHandler(handler);
		InitializeAtts();
		
		// Do the parse!
		DoParse();
		}
	
	
	/**
	 * Do the parse and call the methods in the registered content
	 * handler when appropriate.
	 */
	public void DoParse() throws Exception
		{
		// Is there something to parse?
		if(Handler != null)
			{
			// Start reading
			XMLFileTokenizer tokens = new XMLFileTokenizer(FileContents);
			
			// Timing call; the result is not used
			BASUTIL.GetCurTimeMS();
			
			// Process each token
			while(tokens.hasMoreTokens())
				{
				// Process this element
				ProcessElement(tokens.nextToken());
				}

			// Timing call; the result is not used
			BASUTIL.GetCurTimeMS();
			}
		else
			{
			// With no handler, nothing is tokenized and no handler call is made.
			MC.TraceStack(
				"XMLPARSER.DoParse: " + 
				"Handler was null; unable to parse. ");
			}
		}
	

	/**
	 * Find the closing tag of an element and return the index.
	 */
	private int FindTagEnd(
		String contents,
		int pos) 
		{
		// Start index
		int end     = pos;		
		
		// Indicates we are in a string that began with a quote, and which quote
		boolean inQuotes = false;
		char quoteChar = QUOTE;
						
		// Find first '>' character in element
		int len = contents.length();
		// A double quote or an apostrophe opens a string that only the same kind closes, and a
		// '>' inside it is skipped. With no qualifying '>', the loop runs to the end and the
		// method returns contents.length().
		while(end != -1 && end < len)
			{
			char c = contents.charAt(end);
			
			// Are we finished? (assuming we are not inside a quotation)
			if(c == TAG_CLOSE && !inQuotes)
				break;

			// Are we starting or ending (more or less) a text section?
			if((c == QUOTE || c == APOS) && (!inQuotes || c == quoteChar))
				{
				// Change status
				inQuotes = !inQuotes;		
				quoteChar = c;
				}

			// Search again
			end++;
			}
			
		// Was the end found?
		if(end != -1)
			{
			// Was a comment found inside?
			if(end > 0 && contents.charAt(end - 1) == '-')
				{
				// A '>' directly preceded by '-' is taken as a stray comment close and aborts.
				// When reached from Tokenize, this exception is not caught and ends DoParse before
				// any handler call. When reached from ExtractTail, Processor catches and traces
				// it.
				throw new RuntimeException(CLASS + ".FindTagEnd: " + 
					"Comment found inside a tag: " + 
					contents.substring(pos, end));	
				}
			}
		else
			{
			MC.TraceError(CLASS + ".FindTagEnd: " + 
				"Unable to find a tag closing.");	
			}					
			
		// Return the end
		return end;
		}
		

	private void HandleCDATA(String text)
		{
		// Call the content handler
		MC.TraceCall(CLASS + ".HandleCDATA: " + 
			"text= " + text);		
		Handler.AppendCDATA(text);
		}

	private void HandleComment(String comment)
		{
		// Call the content handler
		MC.TraceCall(CLASS + ".HandleComment: ( " + 
			comment + " )");		
		Handler.AppendComment(comment);
		}	
		
	private void HandleDocType(String docType)
		{
		// Call the content handler
		MC.TraceCall(CLASS + ".HandleDocType: ( " + 
			docType + " )");		
		Handler.DocType(docType);
		}
	
	private void HandleEndElement(
		String nameSpace, 
		String localName,
		String rawName)
		{
		try
			{
			// Call the content handler
			MC.TraceCall(CLASS + ".HandleEndElement: " + 
				"namespace( " + nameSpace + " ) " + 
				"( " + localName + " )");		
			Handler.endElement(
				nameSpace,
				localName,
				rawName);
			}
		catch(Exception e)
			{
			MC.Trace(CLASS + ".HandleEndElement: ", e);	
			}
		}

	private void HandleProcessingInstruction(
		String localName,
		ATTS atts)
		{
		// Fully qualified method name
		String fName = CLASS + ".HandleProcessingInstruction: ";
		
		// DEBUG
		try
			{
			MC.TraceCall(fName + " " + 
				"name=( " + localName + " ) " 
				+ "atts=( " + atts); 
		
			// Call the content handler
			Handler.ProcessingInstruction(localName, atts);
			}
		catch(Exception e)
			{
			MC.Trace(fName, e);	
			}
		}

	/**
	 * Handle the beginning of an element
	 */
	private void HandleStartElement(
		String nameSpace, 
		String localName,
		String rawName,
		ATTS atts)
		{
		// Handler exceptions are traced and not rethrown, so parsing continues with the next
		// token.
		try
			{		
			// Call the content handler
			MC.TraceCall(CLASS + ".HandleStartElement: " + 
				"name=( " + localName + " ) " 
				+ "atts=( " + atts + " )"); 
			Handler.startElement(
				nameSpace,
				localName,
				rawName,
				atts);
			}
		catch(Exception e)
			{
			MC.Trace(CLASS + ".HandleStartElement: ", e);	
			}
		
		}
			
	private void HandleText(String text)
		{
		// Call the content handler
		MC.TraceCall(CLASS + ".HandleText: " + 
			"text= " + text);		
		Handler.AppendText(text);
		}
	
	/**
	 * Initialize the Atts value.
	 */
	private void InitializeAtts()
		{
		// May need to refactor for namespace turned on/off
		Atts = new ATTS();
		}
								
	private void ProcessElement(
		XMLToken element)
		{
		// Call helper class
		MC.TraceCall(CLASS + ".ProcessElement: ( " + 
			element + " )");
		new XMLElementProcessor(element);
		}
	
			
	/**
	 * Register a content handler.
	 */
	public void SetContentHandler(
		XMLHNDLR handler)
		{
		Handler = handler;
		}
			
	/**
	 * Set the source of the xml data.
	 */
	public void SetSource(String contents)
		{
		// Must be non-null before DoParse, because the tokenizer calls indexOf on it directly.
		FileContents = contents;
		}	


	/**
	 * Built once per token. The constructor classifies the token and drives the matching handler
	 * call, so there is no separate run method.
	 */
	private class XMLElementProcessor
		{
		// Debugging statics
		private final String SUB_CLASS = 
			CLASS + ".XMLElementProcessor";	
		
		// Statics
		private final String NAME_SPACE = "";
		private final String RAW_NAME   = "";
		
		// Members
		public boolean Comment;
		public boolean DocType;
		public boolean EndTag;
		public boolean ProcessInstruction;	
		public boolean SingleElement;
		public boolean IsText;
		public boolean IsCDATA;		
		public String NamespaceURI;
		public String LocalName;
		public ATTS PAtts;
		public String Text;
		
		/**
		 * Constructor
		 */
		public XMLElementProcessor(XMLToken token)
			{
			// The token has no '<', so the stripping below removes only the indicator: 3
			// characters for "!--", 8 for "![CDATA[", 8 for "!DOCTYPE", and 1 for '/' or '?'.
			MC.TraceCall(SUB_CLASS + ".Init: " + 
				"( " + token.Token + " )");	
			
			// Initialize pieces outside of the trace
			String element = token.Token;
			
			// If there was an element sent in...
			if(element != null && element.length() > 0)
				{	
				// Initialize our members
				EndTag   = (token.Type == END_ELEMENT);		
				ProcessInstruction = (token.Type == PROCESS_INSTRUCTION);		
				Comment  = (token.Type == COMMENT);			
				DocType  = (token.Type == XMLTOKEN_DOC_TYPE);
				IsText = (token.Type == TEXT);
				// At most one flag is true, and none for a start tag. A new processor is built per
				// token, so flags and names never carry over.
				IsCDATA = (token.Type == CDATA);							
			
				// DEBUG
				if(DEBUG) 
					{
					if(EndTag) MC.Trace("  EndTag=true");  
					if(ProcessInstruction) MC.Trace("  ProcessInstruction=true");	
					if(Comment) MC.Trace("  Comment=true");	
					if(DocType) MC.Trace("  DocType=true");
					if(IsText) MC.Trace("  IsText=true");
					if(IsCDATA) MC.Trace("  IsCDATA=true");					
					}
			
				// Are we looking at a comment?
				if(Comment)
					{ element = element.substring(COMMENT_INDICATOR.length()); }
				else if(IsCDATA)
					{ element = element.substring(CDATA_INDICATOR.length()); }
				else if(EndTag || ProcessInstruction)
					{ element = element.substring(1); }
				else if(DocType)
					{ element = element.substring(DOC_TYPE.length()); }
			
				// Process the element
				Processor(element);
				}
			else
				{
				// A null or empty token is traced and skipped with no handler call.
				MC.Trace(SUB_CLASS + ".Init: " + 
					"Element is incomplete. ( " + element + " )");					
				}	
			}
		
		/**
		 * Get the specified element's attributes
		 */
		private void ExtractAtts(String element)
			{
			// Fully qualified method name
			String fName = SUB_CLASS + ".ExtractAtts";
			MC.TraceCall(fName + ": extract atts from: ( " + 
				element + " )");
				
			// Set the offsets
			element = element.trim();
			int startIdx = 0;
			int endIdx   = 1;

			// Get the attributes for the element if there are any
			PAtts = new ATTS();
			// Each pass reads one name=value pair. The loop stops when no '=' remains or the value
			// bounds are not found. Example: "a=\"1\" b='2'" adds a=1 then b=2 without quotes. A
			// trailing "?>" from a processing instruction has no '=' and is ignored.
			while(startIdx < element.length())
				{
				// Go to after any white space
				startIdx = FindAfterWhiteSpace(startIdx, element);
					
				// Find the end of the attribute name
				endIdx = FindAttrName(startIdx, element);
								
				// If we found a name
				if(endIdx != -1)
					{
					// Retrieve the name
					String name = element.substring(startIdx, endIdx).trim();
					
					// Next idx
					startIdx = endIdx + 1;
						
					// Retrieve the value
					int[] idxs = FindAttrValue(startIdx, element);
					if(idxs[0] != -1 && idxs[1] != -1)
						{
						// Retrieve the value of the attribute
						String value = element.substring(idxs[0], idxs[1]);
							
						// Add the attribute object
						XMLATTRIBUTE attribute = 
							new XMLATTRIBUTE(
								name,
								value,
								0);
						MC.Trace("  Adding attribute " + 
							"name=( " + name +  " ) " + 
							"value=( " + value + " ): " + 
							"( " + attribute + " )");	
						PAtts.Add(attribute);
							
						// Set the start index
						startIdx = idxs[1] + 1;
						}	
					else
						{
						MC.Trace(fName + ": " + 
							"Error retrieving attribute: " + 
							"name=( " + name + " ) " + 
							"value idxs=(" + idxs[0] + "," + idxs[1] + ")");							
						break;	
						}												
					}
				else
					{
					break;	
					}					
						
				}
			}
		

		private String ExtractLocalName(String element)
			{
			// Fully qualified method name
			String fName = SUB_CLASS + ".ExtractLocalName";
			MC.TraceCall(fName + ": extract local name from: ( " + 
				element + " )");			
					
			// Set the position and values to their defaults
			element = element.trim();			
			int endLocalIdx    = -1;
			int startLocalIdx  = 0;
									
			// See if we have a local name specified
			// first - look for a white space (a space, tab or newline) or '/' or '>'
			int firstSpace = -1;
			for(int i = 0; firstSpace == -1 && i < element.length(); i++)
				{ if(Character.isWhitespace(element.charAt(i))) firstSpace = i; }
			int endSlash   = element.indexOf(SINGLE_TAG);
			int endBracket = element.indexOf(TAG_CLOSE);	
			if(firstSpace == -1)
				firstSpace = Integer.MAX_VALUE;
			if(endSlash == -1)
				endSlash   = Integer.MAX_VALUE;
			if(endBracket == -1)
				endBracket = Integer.MAX_VALUE;	
			
			// Find the floor
			endLocalIdx = firstSpace;
			// Example: "item id=\"3\"/>" has a space at 4, "/>" at 11 and '>' at 12, so LocalName
			// is "item". An end tag like "item>" has neither a space nor "/>", so the '>' at 4
			// ends the name.
			if(endSlash < endLocalIdx)
				{ endLocalIdx = endSlash; }
			else if(endBracket < endLocalIdx)
				{ endLocalIdx = endBracket; }
				
			// If the end was found
			if(endLocalIdx != Integer.MAX_VALUE)
				{
				// Get the local name
				LocalName = element.substring(
					startLocalIdx,
					endLocalIdx);					
							
				// Advance the element
				element = element.substring(endLocalIdx);
				
				// Is a namespace specified here?
				// (One reson this could happen is if there are namespace
				// characteristics in the xml file and the parser is not
				// namespace aware)
				int nameSpaceSepIdx = LocalName.indexOf(":");
				if(nameSpaceSepIdx != -1)
					{
					// A name space indicator was found
					// Assert
					BASUTIL.Assert(
						nameSpaceSepIdx + 1 < LocalName.length(), 
						"Namespace indicator found at end of name: " + 
						"( " + LocalName + " )");
					// The text before the first ':' is stored as written, with no prefix lookup.
					// "x:item" gives "x" and "item".
					NamespaceURI = 
						LocalName.substring(0, nameSpaceSepIdx);
					LocalName = LocalName.substring(nameSpaceSepIdx + 1);	
					}
				}
			else
				{
				// With no terminator, LocalName and NamespaceURI keep their values (null on a
				// fresh processor) and the element is returned only trimmed.
				MC.Trace(fName + ": " + 
					"unable to find tag closing for element ( " + 
					element + " )");		
				}
			
			// Remove surrounding spaces
			element = element.trim();		
				
			MC.Trace("  Local name set from (" + 
				startLocalIdx + "-" + endLocalIdx + "): " + 
				"Namespace ( " + NamespaceURI + " ) " +
				"( " + LocalName + " )");
			
			// Return the element with name removed
			return element;
			}
					
		private String ExtractTail(String element) throws Exception
			{
			// Fully qualified method name
			String fName = SUB_CLASS + ".ExtractTail";
			MC.TraceCall(fName + ": " + 
				"( " + element + " )");
		
			// Find the end of the tag
			int closeIdx = XMLPARSER.this.FindTagEnd(
				element, 0);
			int afterCloseIdx = closeIdx + 1;
			
			// If there is a tail after this one
			if(afterCloseIdx < element.length())
				{
				// Check for text after this tag on this line
				// (this would normally not be the case if indenting or cr's are
				// used)
				String text = element.substring(afterCloseIdx).trim();
				
				// If text was found
				if(text.length() > 0)	
					{
					MC.Trace("  Element has text after it: " + 
						"( " + text + " )");
					Text = text;
					}
				}
			
			// Check for single tag
			int tailIdx = element.indexOf(SINGLE_TAG);
			// Any "/>" in the remainder marks a self-closing tag. The element is cut there and
			// SingleElement makes ProcessElement fire both events. Example: "id=\"3\"/>" has '>'
			// at 8 and "/>" at 6, leaving "id=\"3\"".
			if(tailIdx == -1)
				{
				// Use closing tag
				tailIdx = closeIdx;
				}
			else
				{
				// Found a single tag
				SingleElement = true;
				}

			// Remove the tail from the element
			element = element.substring(0, tailIdx);
					
			// Return replaced element
			return element;
			}
	
	
		/**
		 * charAt(startIdx) is read before any bounds check, so startIdx must be below the length
		 * and the whitespace run must end before the string does. ExtractAtts ensures both by
		 * trimming and by its loop condition.
		 */
		private int FindAfterWhiteSpace(
			int startIdx,
			String element)
			{
			MC.TraceCall(CLASS + ".XMLElementProcessor.FindAfterWhiteSpace: " + 
				"skipping white space.  " + "At ( " + startIdx + " ) from: " + 
				"( " + element.substring(startIdx) + " )");
			
			// Go to after any white spaces
			char startChar = element.charAt(startIdx);		
			int start = startIdx;
			while(Character.isWhitespace(startChar) && 
				startIdx < element.length())
				{
				// Next index
				startIdx++;
				startChar = element.charAt(startIdx);	
				}
			MC.Trace("  Skipped " + (startIdx - start) + 
				" white spaces; element remaining: " + 
				"( " + element.substring(startIdx) + " )");	
				
			// Return the new start index
			return startIdx;
			}
		
		
		/**
		 * Returns the index of the next '=', or -1, which ends attribute parsing. The caller trims
		 * the name that lies in between.
		 */
		private int FindAttrName(
			int startIdx,
			String element)
			{
			// Find the end of the attribute name
			final int endIdx  = element.indexOf("=", startIdx);
			
			// DEBUG
			if(startIdx != -1 && endIdx != -1)
				{
				MC.TraceCall(CLASS + ".XMLElementProcessor.FindAttrName: " + 
					"( " + element.substring(startIdx, endIdx) + " )");
				}
			
			// Return the index
			return endIdx;
			}
		
		
		/**
		 * Returns {start, end}, with end exclusive. A quoted value starts after the opening quote
		 * and ends at the next quote of the same kind, so "it's" inside double quotes survives. A
		 * missing close gives -1 and the pair is rejected. An unquoted value ends at whitespace,
		 * '/' or '>'.
		 */
		private int[] FindAttrValue(
			int startIdx,
			String element)
			{
			MC.TraceCall(CLASS + ".XMLElementProcessor.FindAttrValue: " + 
				"after index: ( " + element.substring(startIdx) + " )");
			
			// Start at the beginning, go to the first non white space character
			char frontChar = ' ';	
			int frontIdx = startIdx;
			int rearIdx  = -1;					
						
			// Loop to the first non-whitespace character
			for(; frontIdx < element.length(); frontIdx++)
				{
				// Get the char
				frontChar = element.charAt(frontIdx);
				if(!Character.isWhitespace(frontChar))
					{
					MC.Trace(
						"  Found non-whitespace at ( " + frontIdx + " ): " + 
						element.substring(frontIdx));	
					break;	
					}
				}
				
			MC.Trace("  Found front character: ( " + frontChar + " )");
				
			// Are we looking at a quoted value?
			if(frontChar == APOS || frontChar == QUOTE)
				{
				// Move ahead to after the quote
				frontIdx++;
					
				// Look for the close quote
				rearIdx = element.indexOf(frontChar, frontIdx);
				}
			else
				{
				// Look for the next space or end of tag
				rearIdx = frontIdx;
				
				// Keep looking until we find a whitespace character or end of 
				// the element (its '>' was cut, so the end reads as one)
				char rearChar;
				do
					{ rearChar = (++rearIdx < element.length()) ? element.charAt(rearIdx) : TAG_CLOSE; }
				while(!Character.isWhitespace(rearChar) && 
						rearChar != INDICATOR_END && 
						rearChar != TAG_CLOSE);					
				}
						
			int[] ret = new int[2];
			ret[0] = frontIdx;
			ret[1] = rearIdx;
			return ret;
			}
	
		
		/**
		 * Only the part before the first "]]>" reaches the handler. Without one, the whole rest is
		 * delivered, as happens for CDATA that ran to the end of the contents.
		 */
		private void ProcessCDATA(String text)
			{
			// Reset the CDATA section by removing the end CDATA_END
			int endCDATAIdx = text.indexOf(CDATA_END);

			// See if an end was found
			if(endCDATAIdx != -1)
				{
				// Remove the ending indicator
				text = text.substring(0, endCDATAIdx);		
				}
			else
				{
				MC.Trace(SUB_CLASS + ".ProcessCDATA: " + 
					"Single line cdata is missing end cdata indicator. ( " + text + " )");					
				}
					
			// Have the handler handle the cdata text
			HandleCDATA(text);			
			}
							

		/**
		 * Only the part before the first "-->" reaches the handler. Without one, the whole rest is
		 * delivered.
		 */
		private void ProcessComment(String element)
			{
			
			// Remove the end comment if it is there
			int endCommentIdx = element.indexOf(COMMENT_END);
			
			// If it was found
			if(endCommentIdx != -1)
				{
				element = element.substring(0, endCommentIdx);					
				}
			else
				{
				MC.Trace(SUB_CLASS + ".ProcessComment: " + 
					"Single line comment is missing end comment indicator. ( " + 
					element + " )");
					
				// Fix it
				element = element.substring(0);		
				}							
				
			// Apply the element
			HandleComment(element);			
			}

		/**
		 * Relies on the trailing '>' kept by the tokenizer. "!DOCTYPE html>" arrives here as "
		 * html>" and is reported as "html".
		 */
		private void ProcessDocType(String docType)
			{	
			// Get the name of the doc type
			// (remove the element closing)
			docType = docType.substring(0, docType.length() - 1);
	
			// Apply the doc type
			HandleDocType(docType.trim());							
			}	
	
		/**
		 * Order matters. The name is taken first, then the tail is cut so "/>" and '>' are not
		 * read into an attribute value, and only then are attributes parsed. End tags go straight
		 * to endElement, while self-closing tags get startElement followed by endElement.
		 */
		private void ProcessElement(String element) throws Exception
			{
			// Remove white space
			element = element.trim();
				
			// Get the local name and namespace if there is one
			element = ExtractLocalName(element);
			
			// Does it have start space?
			if(!EndTag) 
				{			
				// Check for end space
				element = ExtractTail(element);	
					
				// Extract the attributes after the tag's name
				ExtractAtts(element);
			
				// Start the element
				XMLPARSER.this.HandleStartElement(
					NamespaceURI,
					LocalName,
					"",
					PAtts);
				}
				
			// Does it have end space?	
			if(EndTag || SingleElement)
				{
				// End the element
				XMLPARSER.this.HandleEndElement(
					NamespaceURI,
					LocalName,
					"");
				}
	
							
			}
			
			
		private void ProcessProcessingInstruction(
			String element)
			{
			// Get the local name and add to the atts	
			element = ExtractLocalName(element);	

			// Extract the attributes after the tag's name
			ExtractAtts(element);
			
			// Start the processing instruction method
			XMLPARSER.this.HandleProcessingInstruction(
				LocalName,
				PAtts);													
			}		
					


		private void ProcessText(String text)
			{
			// Call the content handler
			XMLPARSER.this.HandleText(text);	
			}

		/**
 		 * Process part of the xml string to find what it is and
 		 * take the appropriate actions.  NOTE: Can expect xml to
		 * be start tag, end tag, single self closing tag, or 
		 * single line comment.
 		 */
		private void Processor(String element)
			{
			// An exception from one token, including one thrown by the handler, is traced here so
			// the remaining tokens are still processed.
			try
				{
				// Is it a comment?
				if(Comment)
					{
					// Process comment
					ProcessComment(element);		
					}	
					
				// Is it a doc type?	
				else if(DocType)	
					{
					// Process doc type
					ProcessDocType(element);			
					}
					
				// Is it a processin instruction?
				else if(ProcessInstruction)
					{
					// Process the instruction
					ProcessProcessingInstruction(element);						
					}
					
				// Is it text?
				else if(IsText)
					{
					// Process the text
					ProcessText(element);							
					}					
					
				// Is it a CDATA?
				else if(IsCDATA)
					{
					// Process the cDATA
					ProcessCDATA(element);							
					}					
				
				// If it's not text or a comment, 
				// it must be an element
				else
					{		
					// Process element
					ProcessElement(element);							
					}												
				}
			catch(Exception e)
				{
				MC.Trace(SUB_CLASS + ".Processor", e);	
				}	
			}
				
		
		/**
		 * Remove quotes from beginning and end of xml attribute values.
		 */
		private String RemoveQuotes(String value)
			{
			// Fully qualified method name
			String fName = SUB_CLASS + ".RemoveQuotes";
			MC.TraceCall(fName + ": " + 
				"( " + value + " )");			
		
			// Remove surrounding spaces
			value = value.trim();
			
			// If there is a value
			if(value.length() > 0)
				{
				// Get last index
				int lastCharIdx = value.length() - 1;
					
				// See if there is a quote
				char front = value.charAt(0);
				char back  = value.charAt(lastCharIdx);
			
				// Check for valid quotes
				if(front == APOS || front == QUOTE)
					{
					// Remove first character
					value = value.substring(1);
					}
				else
					{
					MC.Trace(fName + ": " + 
						"attribute did not start with a quote. " + 
						"( " + value + " )");									
					}
					
				// Check the second quote
				if(back == APOS || back == QUOTE)
					{
					// Remove last character
					value = value.substring(0, lastCharIdx);
					}
				else
					{
					MC.Trace(fName + ": " + 
						"attribute did not end with a quote. " + 
						"( " + value + " )");						
					}							

				// Check for embedded quotes
				int singleIdx = value.indexOf(APOS);
				int doubleIdx = value.indexOf(QUOTE);
				boolean quotesFound = false;
				String oldValue = value;
				while(singleIdx != -1 || doubleIdx != -1)
					{
					// Fix single quote
					if(singleIdx != -1)
						{ value = value.substring(0, singleIdx) + APOS + value.substring(singleIdx + 1); }
					
					// Fix double quote
					if(singleIdx != -1)
						{ value = value.substring(0, doubleIdx) + QUOTE + value.substring(doubleIdx + 1); }
						
					// Do it again
					singleIdx = value.indexOf(APOS);
					doubleIdx = value.indexOf(QUOTE);
					quotesFound = true;
					
					}	
					
				// Quotes fix
				if(quotesFound)
					{
					MC.Trace(fName + ": " + 
						"Embedded quotes found inside value." +
						"\nOld Value: " + oldValue + 
						"\nNew Value: " + value);	
					}			
				}
				
			// Return the value
			return value;
			}	
		}	
	
	
	/**
	 * Tokenizes the whole contents in its constructor, so every token is held in memory before
	 * DoParse makes its first handler call.
	 */
	private class XMLFileTokenizer
		{
		// Debugging statics
		private final String SUB_CLASS = 
			CLASS + ".XMLFileTokenizer";

		// Members
		private Vector Tokens;
		private int CurrentToken;
		private StringBuffer Cur;
		private String Contents;
		
		
		// Constructor
		public XMLFileTokenizer(
			String contents) throws Exception
			{
			Tokens = new Vector();
			CurrentToken = 0;
			Cur = new StringBuffer();
			Contents = contents;
			
			// Do the parse
			Tokenize();	
			}
		
		private void AddText(String text)
			{
			// Add the text
			AddToken(text, TEXT);		
			}
			
		private void AddToken(
			int openIdx,
			int endIdx,
			int type)
			{
			// Skip past the opening bracket indicator
			if(Contents.charAt(openIdx) == TAG_OPEN)
				{ openIdx++; }
				
			try
				{	
				// Get the sub string
				String tokenStr = Contents.substring(openIdx, endIdx);
	
				// Add the token
				AddToken(tokenStr, type);
				}
			catch(Exception e)
				{
				// A bad range is traced and the token is dropped, and tokenizing continues.
				MC.Trace(CLASS + ".AddToken: " + 
					"Error forming token string open,close: " + 
					"(" + openIdx + "," + endIdx + ") " + 
					"for contents: " + Contents);	
				}	
			}
		
	
			
		private void AddToken(
			String tokenStr,
			int type)
			{
			// Doc type
			if(tokenStr.startsWith(DOC_TYPE))
				{
				// Any token starting with "!DOCTYPE" becomes a doc type whatever type was passed,
				// including a text token.
				type = XMLTOKEN_DOC_TYPE;	
				}
				
			// Create the token
			XMLToken token = new XMLToken(
				tokenStr, type);	
					
			// DEBUG
			MC.TraceCall(SUB_CLASS + ".AddToken: " + 
			"Type=( " + token.Type + " ) Token=( " + token + " )");
						
			// Add the token to vector
			Tokens.addElement(token);	
			}
		
		public int countTokens()
			{
			// Return how many
			return Tokens.size();	
			}	
		
		/**
		 * The search begins after the nine characters of "<![CDATA[", so the end marker must
		 * follow the opening marker.
		 */
		private int FindCDATAEnd(int pos)
			{
			// Find the end
			int end = 
				Contents.indexOf(CDATA_END, 
					pos + CDATA_START.length());
				
			// Return the end 
			return end;
			}
	

		/**
		 * The search begins after the four characters of "<!--", so "<!-->" is not read as an
		 * empty comment closed by its own dashes.
		 */
		private int FindCommentEnd(int pos)
			{
			// Find the end
			int end = 
				Contents.indexOf(COMMENT_END, 
					pos + COMMENT_START.length());
				
			// Return the end 
			return end;
			}
			

		private int FindTagStartAndHandleText(int startIdx)
			{		
			// Get the beginning (or end) of the element
			int nextTagIdx = Contents.indexOf(TAG_OPEN, startIdx);
			
			// If the nextTagIdx was found
			if(nextTagIdx != -1)
				{
				// Lookj for text
				LookForText(startIdx, nextTagIdx);
				}		
				
			// Return the next tag idx
			return nextTagIdx;	
			}					
		
		/**
		 * Return true if there's another element available;
		 * false otherwise.
		 */
		public boolean hasMoreTokens()
			{
			// Return true if we haven't read al the
			// elements yet
			if(CurrentToken < Tokens.size())
				{ return true; }
			else
				{ return false; }	
			}
	
		// Returns true if a CDATA section can be found at the indicated position
		private boolean IsCDATA(int pos)
			{
			// Check the eight characters after the indicator position
			if(pos + CDATA_INDICATOR.length() < Contents.length())
				{				
				// pos is the '<', and the guard keeps pos + 8 in range. Only the exact upper-case
				// "<![CDATA[" matches.
				if(Contents.charAt(pos + 1) == '!' && 
					Contents.charAt(pos + 2) == '[' && 
					Contents.charAt(pos + 3) == 'C' && 
					Contents.charAt(pos + 4) == 'D' && 
					Contents.charAt(pos + 5) == 'A' && 
					Contents.charAt(pos + 6) == 'T' && 
					Contents.charAt(pos + 7) == 'A' && 
					Contents.charAt(pos + 8) == '['						
					)
					{
					// Is a CDATA section
					return true;
					}	
				else
					{
					// Is not a CDATA section
					return false;
					}		
				}
			else
				{
				// Is not a CDATA section
				return false;
				}	
			}
		
		
		// Returns true if a comment can be found at the indicated position
		private boolean IsComment(int pos)
			{
			// Check the three characters after the indicator position
			if(pos + COMMENT_INDICATOR.length() < Contents.length())
				{				
				// pos is the '<', and the guard keeps pos + 3 in range.
				if(Contents.charAt(pos + 1) == '!' && 
					Contents.charAt(pos + 2) == '-' && 
					Contents.charAt(pos + 3) == '-')
					{
					// Is a comment
					return true;
					}	
				else
					{
					//Is not a comment
					return false;
					}		
				}
			else
				{
				// Is not a comment
				return false;
				}	
			}
			
		/**
		 * Adds the text between two tags as a TEXT token. It is called only when another '<'
		 * exists, so text after the last tag is never emitted.
		 */
		private void LookForText(
			int startIdx,
			int endIdx)
			{
			// Get the text
			String text = Contents.substring(startIdx, endIdx);
			
			// See how many characters in this string parse out with no spaces
			int len = text.trim().length();
			
			// If there was text, add it as a token
			if(len > 0)
				{
				// Remove first cr if necessary
				if(len > 1 && text.startsWith("\n"))
					{
					// Whitespace-only runs produce no token. Otherwise only one leading '\n' is
					// removed and all other whitespace is kept, so "\n  Hi\n" becomes "  Hi\n".
					text = text.substring(1);
					}
				AddText(text);					
				}
			}
				
		/**
		 * Return the next token
		 */
		public XMLToken nextToken()
			{
			// Returns null once all tokens are consumed. DoParse checks hasMoreTokens first.
			XMLToken ret = null;
			
			// If there is another token
			if(hasMoreTokens())
				{
				// Retrieve the current token
				ret = (XMLToken) Tokens.elementAt(CurrentToken);
				
				// Move to next token 
				CurrentToken++;
				}
				
			// Return the token
			return ret;	
			}
			
			
		// Break out each xml element and store as a string
		//
		private void Tokenize() throws Exception
			{
			// Debug
			String fName = SUB_CLASS + ".Tokenize";
			
			// Timing call; the result is not used
			BASUTIL.GetCurTimeMS();

			// Start out at zero and go to next beginning
			int prev = 0;
			int pos  = FindTagStartAndHandleText(prev);
			int open = 0;
			int end  = 0;
	
			// Process while the beginning has been found and it is before
			// the end of the contents
			int len = Contents.length();
			// Comments and CDATA are tested before the regular-tag path because their bodies may
			// hold '>' or quotes that FindTagEnd would misread.
			while(pos != -1 && pos < len)
				{
				// A tag was found before the end of the contents
				// Get the substring from this position to end of xml
				int type   = 0;
					
				// Look for commnet
				if(IsComment(pos))
					{
					// Found the begin of a comment
					// look for the end
					open = pos;
					end  = FindCommentEnd(open);
					open = pos;	
					type = COMMENT;
					
					// Is this the end of the tags?
					if(end == -1)
						{
						// Force to end
						MC.TraceError(fName + ": " + 
							"Un-ended comment encountered at ( " + pos + " ) " + 
							"Sub String: ( " + Contents.substring(pos) + " )");		
						// An unterminated comment takes the rest of the contents as one token and
						// stops tokenizing, so nothing after it is parsed. The same holds for
						// CDATA below.
						end = Contents.length();
						AddToken(open, end, type);
						break;	
						}
						
					// Increment beyond final character of comment end
					end += COMMENT_END.length();					
					}	
				// Look for cdata
				else if(IsCDATA(pos))
					{
					// Found the begin of a CDATA section
					// look for the end
					open = pos;
					end  = FindCDATAEnd(open);
					open = pos;	
					type = CDATA;
					
					// Is this the end of the tags?
					if(end == -1)
						{
						// Force to end
						MC.TraceError(fName + ": " + 
							"Un-ended comment encountered at ( " + pos + " ) " + 
							"Sub String: ( " + Contents.substring(pos) + " )");		
						end = Contents.length();
						AddToken(open, end, type);
						break;	
						}		
					// Increment beyond final character of cdata end
					end += CDATA_END.length();						
					}					
				// must be a regular tag
				else
					{
					// Find the end
					end = XMLPARSER.this.FindTagEnd(Contents, pos);	
				
					// Find the type
					char firstChar = Contents.charAt(pos + 1);
					// The type comes from the character after '<': '/' is an end tag, '?' a
					// processing instruction, anything else a start tag. AddToken later
					// reclassifies "!DOCTYPE".
					if(firstChar == INDICATOR_END)
						{ type = END_ELEMENT; }
					else if(firstChar == INDICATOR_PI)
						{ type = PROCESS_INSTRUCTION; }
					else
						{ type = START_ELEMENT; }
															
					// Is this the end of the tags?
					if(end == -1)
						{
						// Force to end
						MC.TraceError(fName + ": " + 
							"Un-ended tag encountered at ( " + pos + " )");							
						break;	
						}
					
					// Increment beyond final bracket
					end++;																
					}
				
				// Begin -> End
				if(pos != -1)
					{					
					// Add a token
					AddToken(pos, end, type);			
					}
				else
					{
					break;	
					}
				
				// Look for next item
				prev = end;			
				// The next search starts just past the consumed token, so a '<' inside a comment
				// or CDATA body never starts a new tag. Regular tags were advanced past their '>',
				// so their tokens keep it.
				pos = FindTagStartAndHandleText(prev);
				}
			
			// Timing call; the result is not used
			BASUTIL.GetCurTimeMS();
			}
		}
		
			
	
	/**
	 * Holds the token text without its leading '<'. Regular tags keep their closing '>'.
	 */
	private class XMLToken
		{
		// Members
		public int Type;
		public String Token;
		
		
		// Constructors
		public XMLToken(
			String token,
			int type)
			{
			// Initialize members
			Type = type;
			Token = token;	
			}
		
		// Overrides
		public String toString()
			{
			return Token;	
			}
		}
	}
