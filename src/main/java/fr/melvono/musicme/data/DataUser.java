/*
 * Holds a user profile whose fields are filled one at a time by setData from parsed values.
 */
package fr.melvono.musicme.data;

public class DataUser extends Data {
	
	public String mEmail;
	public String mPassword;
	public String mId;
	public String mFirstName;
	public String mLastName;
	public int mLevel;

	@Override
	public void setDefaultValues() {
		
	}

	/**
	 * The level is parsed with Integer.valueOf and unboxed, so non-numeric text throws
	 * NumberFormatException; unknown ids are ignored.
	 */
	@Override
	public void setData(int pId, String pValue) {
		switch (pId) {
		case SUB_USER_ID:
			mId = pValue;
			break;
		case SUB_USER_EMAIL:
			mEmail = pValue;
			break;
		case SUB_USER_PASSWORD:
			mPassword = pValue;
			break;
		case SUB_USER_FIRSTNAME: 
			mFirstName = pValue;
			break;
		case SUB_USER_LASTNAME: 
			mLastName = pValue;
			break;
		case SUB_USER_LEVEL: 
			mLevel = Integer.valueOf(pValue);
			break;
		}
	}

}
