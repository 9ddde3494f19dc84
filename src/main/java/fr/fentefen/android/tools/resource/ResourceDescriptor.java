package fr.fentefen.android.tools.resource;

public class ResourceDescriptor {
	private String mURL;
	private String mMD5;
	private Object mTag;

	public ResourceDescriptor(String pURL, String pMD5) {
		mURL = pURL;
		mMD5 = pMD5;
		mTag = null;
	}

	public ResourceDescriptor(String pURL, String pMD5, Object pTag) {
		mURL = pURL;
		mMD5 = pMD5;
		mTag = pTag;
	}

	public Object getTag() {
		return mTag;
	}

	public String getURL() {
		return mURL;
	}

	public String getMD5() {
		return mMD5;
	}

	public void clear() {
		mURL = "";
		mMD5 = "";
	}

	/**
	 * Empty when either the URL or the MD5 is blank, as after clear(); a null field throws here.
	 */
	public boolean isEmpty() {
		return (mURL.equals("") == true || mMD5.equals("") == true) ? true : false;
	}
}
