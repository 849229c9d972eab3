import com.garvilia.util.MCTRACE;
import com.garvilia.xml.ATTS;
import com.garvilia.xml.XMLHNDLR;
import com.garvilia.xml.XMLPARSER;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * PrintEvents
 * Example: parses the file named by the first argument and prints
 * one line for each event. Errors are traced to standard error.
 */
public class PrintEvents implements XMLHNDLR
	{
	public void startElement(String nameSpace, String localName, String rawName, ATTS atts)
		{ System.out.println("start    " + nameSpace + " " + localName + " [" + atts + "]"); }
	
	public void endElement(String nameSpace, String localName, String rawName)
		{ System.out.println("end      " + nameSpace + " " + localName); }
	
	public void ProcessingInstruction(String localName, ATTS atts)
		{ System.out.println("pi       " + localName + " [" + atts + "]"); }
	
	public void AppendText(String text)
		{ System.out.println("text     (" + text + ")"); }
	
	public void AppendCDATA(String text)
		{ System.out.println("cdata    (" + text + ")"); }
	
	public void AppendComment(String comment)
		{ System.out.println("comment  (" + comment + ")"); }
	
	public void DocType(String docType)
		{ System.out.println("doctype  " + docType); }
	
	public static void main(String[] args) throws Exception
		{
		// Read the file
		String contents = Files.readString(Path.of(args[0]));
		
		// Parse it, printing each event
		new XMLPARSER(contents, new PrintEvents(), new MCTRACE(System.err, false));
		}
	}
