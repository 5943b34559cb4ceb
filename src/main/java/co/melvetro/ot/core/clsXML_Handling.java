/*
 * Helpers for W3C DOM trees: they parse XML from a path, from an app-internal file or from a
 * string into its root Element, read text and attributes out of elements, serialize an element
 * back to a string, and escape or unescape the five predefined XML entities. The parse and
 * serialize methods log exceptions and return null or an empty string instead of throwing. Lookups
 * return an empty string when nothing matches. getTextFromFirstChild reaches getDirectChildsByTag
 * through the shared oT.XML_Handling instance rather than this object.
 */
package co.melvetro.ot.core;

import android.content.Context;

import co.melvetro.ot.oT;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class clsXML_Handling  {
	/**
	 * "&amp;" is replaced first, so "&amp;lt;" comes out as "<" instead of "&lt;" and input is
	 * decoded twice.
	 */
	public String decodeXML(String XMLEncodedString) {
		return 
			XMLEncodedString
				.replace("&amp;", "&")
				.replace("&quot;", "\"")
				.replace("&apos;", "'")
				.replace("&lt;", "<")
				.replace("&gt;", ">");
	}
	
	/**
	 * '&' is replaced first so the ampersands added by the later replacements are left alone; for
	 * example '<' becomes '&lt;', not '&amp;lt;'.
	 */
	public String encodeXML(String XMLEncodedString) {
		return 
			XMLEncodedString
				.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
	
	/**
	 * getElementsByTagName searches every descendant in document order, so the first match may be
	 * nested below a direct child; with no match or on any exception the result is an empty
	 * string.
	 */
	public String getElementContent(Element elRoot, String ElementName) {
		try {
			NodeList myList = elRoot.getElementsByTagName(ElementName);
			if (myList.getLength() > 0) {
				Node xmlNode = myList.item(0);
	            return decodeXML(xmlNode.getTextContent());
			} else 
				return "";
        }
        catch (Exception e) {
        	return "";
        }	
	}
	
	/**
	 * Returns an empty string both when the attribute is absent and when it is present with an
	 * empty value.
	 */
	public String getElementAttribute(Node node, String AttributeName) {
		if (node.getAttributes().getNamedItem(AttributeName) != null) {
            return node.getAttributes().getNamedItem(AttributeName).getNodeValue();
		} else
			return "";
	}
	
	/**
	 * getElementsByTagName finds matches at any depth, so only those whose parent is elRoot are
	 * kept, in document order; for <a><b/><c><b/></c></a> with elRoot a, only the first b is
	 * returned.
	 */
	public List<Element> getDirectChildsByTag(Element elRoot,String tagName) {
				
		NodeList nl = elRoot.getElementsByTagName(tagName);
		List<Element> result = new ArrayList<Element>();
		
		for (int i=0; i<nl.getLength(); i++)
			if (nl.item(i).getParentNode().equals(elRoot))
				result.add((Element) nl.item(i));
		
		return result;
	}
	
	/**
	 * Unlike getElementContent, this scans only direct child nodes, and the text is trimmed but
	 * not passed through decodeXML; no match gives an empty string.
	 */
	public String getNodeContent(Node elRoot, String NodeName) {
		try {
			for (int i=0; i < elRoot.getChildNodes().getLength(); i++)
				if (elRoot.getChildNodes().item(i).getNodeName().equals(NodeName))
					return elRoot.getChildNodes().item(i).getTextContent().trim() ;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		return "";
	}

	/**
	 * Serializes with the default Transformer output settings; on any failure it logs the stack
	 * trace and returns an empty string.
	 */
	public String ElementToString(Element elRoot, Boolean omitXMLDeclaration) {
		String result = "";
        Transformer transformer;
        
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(elRoot), new StreamResult(writer));
            result = writer.toString();

            // Drops everything up to and including the first '>', which closes the declaration;
            // '<?xml version="1.0"?><a/>' becomes '<a/>'.
            if (omitXMLDeclaration) {
		        //Omit xml version declaration
		        result = result.substring(result.indexOf(">") + 1); 
            } 
            
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
	}
	
	public String ElementToString(Element elRoot) {
		return ElementToString(elRoot, false);
	}

	/**
	 * Reads from the path as given and returns the document's root element, or null after logging
	 * if the file cannot be opened or parsed.
	 */
	public Element createElementFromFile(String filename) {
		try {
			File inputFile = new File(filename);
			FileReader fileReader = new FileReader(inputFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(fileReader));
			return doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Same as the path overload, except that fileName is resolved inside the app's internal files
	 * directory.
	 */
	public Element createElementFromFile(Context context, String fileName) {
		try {
			File inputFile = new File(context.getFilesDir(), fileName);
			FileReader fileReader = new FileReader(inputFile);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(fileReader));
			return doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Parses the whole string as one document; malformed input, including more than one top-level
	 * element, yields null.
	 */
	public Element createElementFromString(String elementString) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(elementString)));
			return doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Normalizes the whitespace in the first direct child's text: runs of spaces collapse to one,
	 * a space after a line break is removed, then the ends are trimmed; '  a   b\n  c ' becomes 'a
	 * b\nc'. Tabs are left unchanged.
	 */
	public String getTextFromFirstChild(Element element, String childTagName) {
		List<Element> childs = oT.XML_Handling.getDirectChildsByTag(element, childTagName);
		if (childs.size()>=1) {
			String result = childs.get(0).getTextContent();
			
			// One replace pass only shortens longer runs, so it repeats; three spaces become two,
			// then one.
			while (result.contains("  "))
				result = result.replace("  ", " ");
			
			result = result
					.replace("\r\n ", "\r\n")
					.replace("\r ", "\r")
					.replace("\n ", "\n");
			
			result = result.trim();
			
			return result;
		}
		else
			return "";
	}
	
}
