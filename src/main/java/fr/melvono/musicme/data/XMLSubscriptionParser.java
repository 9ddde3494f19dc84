package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.fentefen.android.tools.debug.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML string into one DataSubscription. Every element's text is stored under the field
 * id that DataManager gives its name for data id 10. The listener always receives mData, also when
 * parsing fails.
 */
public class XMLSubscriptionParser extends DefaultHandler implements IConstants{

	public static final String TAG = "XMLSubscriptionParser";

	private boolean mIsParsingInNewThread;
	IOnSubcriptionParsingFinished mOnSubcriptionParsingFinished;

	// Data id used to look up the subscription fields
	private int mDataId = 10;
	String mCurrentFieldName;

	private DataSubscription mData;

	private StringBuffer mBuffer;

	private String mContent;



	public XMLSubscriptionParser(String pContent,  boolean pIsInNewThread, IOnSubcriptionParsingFinished pOnSubcriptionParsingFinished) {
		mContent = pContent;
		mIsParsingInNewThread = pIsInNewThread;
		mData = new DataSubscription();
		mOnSubcriptionParsingFinished = pOnSubcriptionParsingFinished;

		// Start parsing
		if (!mIsParsingInNewThread) {
			doParsing();
		} else {
			Thread lParsingThead = new Thread(new Runnable() {
				public void run() {
					doParsing();
				}
			});
			lParsingThead.setPriority(Thread.MAX_PRIORITY);
			lParsingThead.start();
		}
	}

	private void doParsing() {
		try {
			// Create a new parser
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			// Create a new reader
			XMLReader xr = sp.getXMLReader();
			// Attach this parser as the handler
			xr.setContentHandler(this);
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// getBytes uses the platform default charset, which must agree with the encoding the
			// parser assumes for the document.
			xr.parse(new InputSource(new ByteArrayInputStream(mContent.getBytes())));

			// Get the result!
			Log.i(TAG, "Parsing successful!");

			try {
				if (mIsParsingInNewThread) {
					// Post back in UI thread
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mOnSubcriptionParsingFinished.onParsingFinished(mData);
						}
					});
				} else {
					// Call the callback
					mOnSubcriptionParsingFinished.onParsingFinished(mData);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in listener!", e);
			}
		} catch (Exception e) {
			Log.e(TAG, "Parsing failed!", e);

			// On failure the listener still gets mData, holding only the fields set before the
			// error.
			try {
				if (mIsParsingInNewThread) {
					// Post back in UI thread
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mOnSubcriptionParsingFinished.onParsingFinished(mData);
						}
					});
				} else {
					// Call the callback
					mOnSubcriptionParsingFinished.onParsingFinished(mData);
				}
			} catch (Exception e2) {
				Log.e(TAG, "Error in listener!", e2);

				if (mIsParsingInNewThread) {
					// Try calling the listener in UI thread even if an error occured while calling it
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mOnSubcriptionParsingFinished.onParsingFinished(mData);
						}
					});
				} else {
					// Try calling the listener even if an error occured while calling it
					mOnSubcriptionParsingFinished.onParsingFinished(mData);
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// Start a new buffer to collect values
		mBuffer = new StringBuffer();
		// Field names come from the element name alone, with no nesting path, so equal names at
		// different depths write to the same field.
		mCurrentFieldName = name;
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		// Text after a closing tag (such as the line breaks between elements) belongs to no field
		mCurrentFieldName = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// All characters are interesting as we will ignore the values we are not interested in
		mBuffer.append(ch, start, length);
		// Every chunk rewrites the field with all the text gathered so far, so the last write
		// holds the full value.
		mData.setData(DataManager.getFieldId(mDataId, mCurrentFieldName), mBuffer.toString());
		Log.i(TAG, "Adding " + mCurrentFieldName  + " with value: " + mBuffer.toString());
	}
}
