package fr.melvono.musicme.data;

/**
 * User fields filled positionally by a parser through setData.
 */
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

	@Override
	public void setData(int pId, String pValue) {
		switch (pId) {
		case 0:
			mId = pValue;
			break;
		case 1:
			mEmail = pValue;
			break;
		case 2:
			mPassword = pValue;
			break;
		case 3: 
			mFirstName = pValue;
			break;
		case 4: 
			mLastName = pValue;
			break;
		case 5: 
			mLevel = Integer.valueOf(pValue);
			break;
		}
	}

}
