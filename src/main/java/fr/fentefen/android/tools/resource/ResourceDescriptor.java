package fr.fentefen.android.tools.resource;

public class ResourceDescriptor {
	private String mURL;
	private String mFileName;
	private Object mTag;

	public ResourceDescriptor(String pURL, String pFileName) {
		mURL = pURL;
		mFileName = pFileName;
		mTag = null;
	}

	public ResourceDescriptor(String pURL, String pFileName, Object pTag) {
		mURL = pURL;
		mFileName = pFileName;
		mTag = pTag;
	}

	public Object getTag() {
		return mTag;
	}

	public String getURL() {
		return mURL;
	}

	public String getFileName() {
		return mFileName;
	}

	public void clear() {
		mURL = "";
		mFileName = "";
	}

	/**
	 * Empty when either the URL or the file name is blank, as after clear(); a null field throws here.
	 */
	public boolean isEmpty() {
		return (mURL.equals("") == true || mFileName.equals("") == true) ? true : false;
	}
}
