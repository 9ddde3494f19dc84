package fr.melvono.musicme.data;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.debug.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that downloads mURL and turns each top-level tag known to DataManager into a Data
 * instance, collected in one ParseResult. The listener gets exactly one call per parse on the
 * success path, with null as result on failure.
 */
public class XMLParser extends DefaultHandler implements IConstants {

	public static final String TAG = "XMLParser";

	private static long mStartTime;

	public static final int STATE_GARBAGE = 0;
	public static final int STATE_MAINTAG = 1;

	private boolean mIsParsingInNewThread;
	private IOnParsingFinished mParsingFinishedListener;

	private int mState;
	private int mCurrentDataId;
	private String mCurrentDataTag;
	private String mCurrentSubTag;
	private int mCurrentSubId;
	private String mCurrentSubTagAggregate;
	private int mCurrentSubAggregateId;

	private Data mCurrentData;
	private ParseResult mResult;

	private StringBuffer mBuffer;

	private String mURL;
	private long mStopTime;

	public XMLParser(String pURL,  boolean pIsParsingInNewThread,
			IOnParsingFinished pOnFinishedListener) {
		// Parsing starts from the constructor. Without a new thread, the listener has already run
		// when the constructor returns.
		this.startTimeMeasure();
		// Store the URL in plain text
		mURL = WSManager.uncryptedRequest(pURL);
		mIsParsingInNewThread = pIsParsingInNewThread;
		mParsingFinishedListener = pOnFinishedListener;
		// Initialize the result handler
		mResult = new ParseResult();
		mState = STATE_GARBAGE;
		mCurrentDataTag = null;
		mCurrentSubTag = null;
		mCurrentSubTagAggregate = null;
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
					// An empty source instead of null keeps the parser from fetching external DTDs
					// or entities; they read as empty text.
					return new InputSource(new StringReader(""));
				}
			});
			// Open connexion
			URL lURL = new URL(mURL);
			HttpURLConnection lUrlConnection = null;
			InputStream lInputStream;

			// Try to open the connexion
			try {
				// If getInputStream throws (such as on an HTTP error status), the body of the
				// error stream is parsed instead, so server error XML still reaches the handler.
				lUrlConnection = (HttpURLConnection) lURL.openConnection();
				// Pass the stream to the InputSource
				lInputStream = new BufferedInputStream(
						lUrlConnection.getInputStream());
			} catch (Exception e) {
				// There was an error, get the content of the error stream instead
				lInputStream = lUrlConnection.getErrorStream();
			}

			xr.parse(new InputSource(lInputStream));

			// Get the result!
			Log.i(TAG, "Parsing successful!");

			try {
				this.stopTimeMeasure();
				if (mIsParsingInNewThread) {
					// Post back in UI thread
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mParsingFinishedListener.onParsingFinished(mURL, mResult);	
						}
					});
				} else {
					// Call the callback
					mParsingFinishedListener.onParsingFinished(mURL, mResult);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in listener!", e);
			}
		} catch (Exception e) {
			Log.e(TAG, "Parsing failed!", e);

			try {
				if (mIsParsingInNewThread) {
					// Post back in UI thread
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mParsingFinishedListener.onParsingFinished(mURL, null);
						}
					});
				} else {
					// Call the callback
					mParsingFinishedListener.onParsingFinished(mURL, null);
				}
			} catch (Exception e2) {
				Log.e(TAG, "Error in listener!", e2);

				// A listener that throws on the failure path is called a second time with null; an
				// exception from that call is not caught here.
				if (mIsParsingInNewThread) {
					// Try calling the listener in UI thread even if an error occured while calling it
					MusicMeApplication.post(new Runnable() {

						@Override
						public void run() {
							mParsingFinishedListener.onParsingFinished(mURL, null);
						}
					});
				} else {
					// Try calling the listener even if an error occured while calling it
					mParsingFinishedListener.onParsingFinished(mURL, null);
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// Start a new buffer to collect values
		mBuffer = new StringBuffer();

		switch(mState) {
		case STATE_GARBAGE:
			// We are outside of any default parsing, check if our current tag is interesting
			int lDataId = DataManager.getDataId(name);
			// -1 means DataManager knows no data type for this tag; the state stays STATE_GARBAGE.
			if (lDataId == -1) {
				// Uninteresting
				mCurrentDataTag = null;
			} else {
				// Interesting, save the current dataId and create new dataInstance
				mCurrentDataId = lDataId;
				mCurrentDataTag = name;
				mCurrentData = DataManager.createInstance(mCurrentDataId);
				Log.i(TAG, "Created new data instance for tag: " + mCurrentDataTag);

				// Change the state
				mState = STATE_MAINTAG;
			}
			break;

		case STATE_MAINTAG:
			// We are inside a default tag, look for interesting subtags
			int lFieldId = DataManager.getFieldId(mCurrentDataId, name);
			// Once inside an aggregate, every deeper tag joins the path, even a known field name.
			// Example: "a" unknown gives "a", then a child "b" gives "a-b", and the field id is
			// looked up for "a-b".
			if ((lFieldId == UNKNOWN_FIELD)||(mCurrentSubTagAggregate != null)) {
				// No subId or inside an aggregate
				if (mCurrentSubTagAggregate == null) {
					// First recursive tag
					mCurrentSubTagAggregate = name;
				} else {
					// Next recursive tag
					mCurrentSubTagAggregate = mCurrentSubTagAggregate + "-" + name;
				}
				// Check if the aggregated tag is interesting
				mCurrentSubTag = null;
				// -1 when the joined path is no field of this data type; the text is then dropped
				// on close.
				mCurrentSubAggregateId = DataManager.getFieldId(mCurrentDataId, mCurrentSubTagAggregate);
			} else {
				// Interesting sub tag
				mCurrentSubTag = name;
				mCurrentSubId = lFieldId;
				mCurrentSubTagAggregate = null;
			}
			break;
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {

		switch (mState) {
		case STATE_GARBAGE:
			// Nothing to do here
			break;
		case STATE_MAINTAG:
			// Check if we are in a sub tag
			if (mCurrentSubTag != null) {
				// We are inside a sub tag, check if it's the end
				if (mCurrentSubTag.equals(name)) {
					// End of set tag
					Log.i(TAG, "Adding " + mCurrentSubTag + " to " + mCurrentDataTag + " with value: " + mBuffer.toString());
					mCurrentData.setData(mCurrentSubId, mBuffer.toString());
					mCurrentSubTag = null;
				}
			} else if (mCurrentDataTag != null) {
				// We are in the default tag
				if (mCurrentDataTag.equals(name)) {
					// That's it, we are done with this data!
					Log.i(TAG, "Finished filling data " + mCurrentDataTag);
					// The Data is only added when the closing tag has the same name as the data
					// tag. The parser then looks for the next data tag.
					mResult.addData(mCurrentDataId, mCurrentData);
					mCurrentDataTag = null;
					mState = STATE_GARBAGE;
				} else if (mCurrentSubTagAggregate != null) {
					// Check the suffix
					String lLastAggregate = mCurrentSubTagAggregate.substring(mCurrentSubTagAggregate.length() - name.length(), mCurrentSubTagAggregate.length());
					if (lLastAggregate.equals(name)) {
						// That is a match
						if (mCurrentSubAggregateId != UNKNOWN_FIELD) {
							// That is an interesting aggregate
							Log.i(TAG, "Adding aggregate " + mCurrentSubTagAggregate + " to " + mCurrentDataTag + " with value: " + mBuffer.toString());
							mCurrentData.setData(mCurrentSubAggregateId, mBuffer.toString());
							// Not looked up again for the shortened path, so closing enclosing
							// tags stores nothing until a new tag opens.
							mCurrentSubAggregateId = UNKNOWN_FIELD;
						}

						// Remove the last aggregate prefix to aggregate
						if (mCurrentSubTagAggregate.length() > name.length()) {
							// Drops the last name and its "-". Example: "a-b" (length 3) minus "b"
							// minus 1 gives "a".
							mCurrentSubTagAggregate = mCurrentSubTagAggregate.substring(0, mCurrentSubTagAggregate.length() - name.length() - 1);
						} else {
							mCurrentSubTagAggregate = null;
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text arrives in several chunks per element, hence append; outside a data tag it is
		// ignored.
		if (mState != STATE_GARBAGE) {
			// All characters are interesting as we will ignore the values we are not interested in
			mBuffer.append(ch, start, length);
		}
	}

	private void startTimeMeasure() {
	}

	private void stopTimeMeasure() {
	}

	/**
	 * Returns "" for a null stream or on IOException. readLine strips line ends, so lines are
	 * joined with no separator.
	 */
	public static String getStringFromInputStream (InputStream pInputStream) {
		if (pInputStream != null) {
			try {
				// available() may be 0, and BufferedReader rejects sizes below 1.
				BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(pInputStream), Math.max(pInputStream.available(), 1));
				String lCurrentLine;
				StringBuilder lStringBuilder = new StringBuilder();
				while((lCurrentLine = lBufferedReader.readLine()) != null) {
					lStringBuilder.append(lCurrentLine);
				}
				lBufferedReader.close();
				return lStringBuilder.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

}
