/*
 * Wraps the JDK's default SAX factory, made namespace aware in the constructor, so that parsers
 * created for the app report local names as Android's do. Only parser creation and feature reads
 * and writes are passed on to the wrapped factory.
 */
package fr.melvono.musicme.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parsers report each element's local name, the JDK's default one
 * only does so when namespace aware. Set as javax.xml.parsers.SAXParserFactory for every JVM that
 * runs the app.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		// Set once here, so every parser from newSAXParser gets it.
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String pName, boolean pValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(pName, pValue);
	}

	@Override
	public boolean getFeature(String pName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(pName);
	}
}
