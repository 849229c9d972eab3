package com.garvilia.xml;

import static org.junit.Assert.*;

import com.garvilia.util.MCTRACE;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XMLPARSERTest
	{
	// What the tracer wrote
	private ByteArrayOutputStream Traced = new ByteArrayOutputStream();
	private MCTRACE MC = new MCTRACE(new PrintStream(Traced, true), false);
	
	/**
	 * Records each event as one line; throws on a start tag named "boom".
	 */
	private static class RECORDER implements XMLHNDLR
		{
		public List<String> Events = new ArrayList<String>();
		
		public void startElement(String nameSpace, String localName, String rawName, ATTS atts) throws Exception
			{
			// Fail on request
			if(localName.equals("boom"))
				{ throw new Exception("handler failed"); }
			Events.add("start " + nameSpace + ":" + localName + " " + atts);
			}
		public void endElement(String nameSpace, String localName, String rawName)
			{ Events.add("end " + nameSpace + ":" + localName); }
		public void ProcessingInstruction(String localName, ATTS atts)
			{ Events.add("pi " + localName + " " + atts); }
		public void AppendText(String text)
			{ Events.add("text " + text); }
		public void AppendCDATA(String text)
			{ Events.add("cdata " + text); }
		public void AppendComment(String comment)
			{ Events.add("comment " + comment); }
		public void DocType(String docType)
			{ Events.add("doctype " + docType); }
		}
	
	private List<String> Parse(String xml) throws Exception
		{
		// Parse in one call
		RECORDER handler = new RECORDER();
		new XMLPARSER(xml, handler, MC);
		return handler.Events;
		}
	
	private static List<String> Expect(String... events)
		{
		return java.util.Arrays.asList(events);
		}
	
	@Test
	public void OneCallReportsTagsAttributesAndText() throws Exception
		{
		// Double and single quotes, spaces around '=', and a self-closing tag
		List<String> events = Parse("<r a=\"1\" b='2' c = \"x\">hi<s/></r>");
		assertEquals(Expect("start null:r a=\"1\" b=\"2\" c=\"x\"", "text hi",
			"start null:s ", "end null:s", "end null:r"), events);
		
		// A newline or tab after the name
		assertEquals(Expect("start null:b a=\"1\"", "end null:b", "start null:s k=\"v\"", "end null:s"),
			Parse("<b\n\ta=\"1\"></b><s\tk=\"v\"/>"));
		
		// A '>' inside either kind of quote, and one kind inside the other
		assertEquals(Expect("start null:q a=\"1>2\" b=\"it's\" c=\"say \"x\"\"", "end null:q"),
			Parse("<q a='1>2' b=\"it's\" c='say \"x\"'/>"));
		}
	
	@Test
	public void UnquotedValueRunsToTheEndOfTheTag() throws Exception
		{
		// The last value of a tag ends where the tag does
		assertEquals(Expect("start null:a b=\"12\"", "end null:a"), Parse("<a b=12/>"));
		assertEquals(Expect("start null:a b=\"1\" c=\"22\""), Parse("<a b=1 c=22>"));
		assertEquals(Expect("start null:a b=\"1\"", "end null:a"), Parse("<a b=1/>"));
		}
	
	@Test
	public void StepsParseTwoSourcesAndNeedAHandler() throws Exception
		{
		// No handler: nothing is parsed and the stack is traced
		XMLPARSER parser = new XMLPARSER(MC);
		parser.SetSource("<a/>");
		parser.DoParse();
		assertTrue(Traced.toString().contains("Handler was null"));
		
		// Then a handler, and a second source on the same parser
		RECORDER handler = new RECORDER();
		parser.SetContentHandler(handler);
		parser.DoParse();
		parser.SetSource("<b></b>");
		parser.DoParse();
		assertEquals(Expect("start null:a ", "end null:a", "start null:b ", "end null:b"), handler.Events);
		}
	
	@Test
	public void CommentsAndCDATAKeepTheirBodies() throws Exception
		{
		// Nothing inside starts a tag
		assertEquals(Expect("start null:r ", "comment  a <b> \"q' ", "cdata <c>'\"</c>", "end null:r"),
			Parse("<r><!-- a <b> \"q' --><![CDATA[<c>'\"</c>]]></r>"));
		}
	
	@Test
	public void DocTypeReportsItsName() throws Exception
		{
		assertEquals(Expect("doctype catalog", "start null:catalog ", "end null:catalog"),
			Parse("<!DOCTYPE catalog><catalog/>"));
		}
	
	@Test
	public void ProcessingInstructionsReportNameAndAttributes() throws Exception
		{
		assertEquals(Expect("pi xml version=\"1.0\"", "pi ctcDefine Attribute=\"color\" Value=\"red\""),
			Parse("<?xml version=\"1.0\"?><?ctcDefine Attribute=\"color\" Value=\"red\"?>"));
		}
	
	@Test
	public void PrefixGivesTheNamespace() throws Exception
		{
		// An empty local name fails the assert, is traced and skipped
		assertEquals(Expect("start x:item ", "end x:item", "text t", "start null:a ", "end null:a"),
			Parse("<x:item/><x:>t<a/>"));
		assertTrue(Traced.toString().contains("Namespace indicator found at end of name"));
		}
	
	@Test
	public void ErrorsAreTracedAndTheParseGoesOn() throws Exception
		{
		// A handler exception
		assertEquals(Expect("text t", "end null:boom"), Parse("<boom>t</boom>"));
		assertTrue(Traced.toString().contains("handler failed"));
		
		// An un-ended comment takes the rest
		assertEquals(Expect("start null:r ", "comment  open <a>"), Parse("<r><!-- open <a>"));
		assertTrue(Traced.toString().contains("Un-ended comment"));
		
		// A comment close inside a tag ends the parse
		try
			{
			Parse("<r a='1'-->");
			fail("no exception");
			}
		catch(RuntimeException e)
			{
			assertTrue(e.getMessage().contains("Comment found inside a tag"));
			}
		}
	}
