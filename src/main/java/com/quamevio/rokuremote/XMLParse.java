package com.quamevio.rokuremote;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//Parses an app list XML into records of app name and id
public class XMLParse
{
	public XMLParseResults results = new XMLParseResults();
	public int count;

	XMLParse()
	{ }

	public String Parse(String sAppList)
	{
		// Each call starts a new list, so index 1 below is this list's second record.
		count = 0;
		results = new XMLParseResults();

		if (sAppList == null) {
			return "Null string";
		}

		//Parse the response
		try
		{
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches on localName, which only a namespace-aware parser fills in
			// (Android's parser is one by default, the JVM's is not)
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Keep external entities from being resolved, where the reader supports it */
			try
			{
				// Readers that reject these features throw, and parsing goes ahead with their
				// defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored)
			{
			}

			/* Create a new ContentHandler and apply it to the XML-Reader */
			// The text is read as characters, so no charset stands between it and the parser.
			StringReader XMLStream = new StringReader(sAppList);
			MyXMLHandler myXMLHandler = new MyXMLHandler();
			xr.setContentHandler(myXMLHandler);

			/* Parse the xml-data from the string. */
			xr.parse(new InputSource(XMLStream));

		} catch (Exception ex)
		{
			// Parse errors are printed and swallowed; records and count added before the error
			// remain.
			System.out.println("XML Pasing Excpetion = " +     ex);
		}

		// Fewer than two apps gives just the count; otherwise the second stored record is
		// appended.
		if (count < 2 ) {
			return "Count = " + String.valueOf(count);
		}
		else {
			return "Count = " + String.valueOf(count) + ", value=" + results.GetField(1, XMLParseResults.APP_NAME) + ", id =" + results.GetField(1, XMLParseResults.APP_ID);
		}
	}


	//////////////////////////
	//    CLASS DEFINITION  //
	//////////////////////////
	//** XMLHandler Class
	public class MyXMLHandler extends DefaultHandler
	{
		Boolean currentElement = false;
		String currentValue = null;
		String currentAttribute = null;
	 

	 	// Called when tag starts
		@Override
		public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException
		{
			currentElement = true;
			// Any start tag, including a child of app, clears the pending text.
			currentValue = null;
			currentAttribute = null;

			if (localName.equals("app")) {				//Checks for which tag started
				currentAttribute = attributes.getValue("id");
			}
		}

		// Called when tag closing
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			currentElement = false;
			if (localName.equalsIgnoreCase("app")) {
				count++;
				// An empty app element stores a null name.
				results.AddRecord(currentValue, currentAttribute);
			}
		}
	 

		// Called to get tag characters
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (currentElement)  {
				// The parser may split text across calls, so each chunk is added to the last.
				// Example: <app id="12">Movies &amp; TV</app> gives name "Movies & TV", id "12".
				currentValue = (currentValue == null ? "" : currentValue) + new String(ch, start, length);
			}
		}
	} //** End XMLHandler
}
