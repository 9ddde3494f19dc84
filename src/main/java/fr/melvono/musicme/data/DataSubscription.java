/*
 * Holds the fields of a subscription response, filled one at a time by setData, with each value
 * kept as the raw string received, including day counts and the price.
 */
package fr.melvono.musicme.data;

public class DataSubscription extends Data {
	
	public String mStatus;
	public String mMessage;
	public String mScramble;
	public String mUserId;
	public String mExpirationDate;
	public String mErrorMsg;
	public String mUserType;
	public String mFreeDays;
	public String mTrialDays;
	public String mSubscriptionPrice;
	public String mGoogleWithTrialProductId;
	public String mGoogleNoTrialProductId;

	/**
	 * Maps positional ids 0 to 11 onto the fields in declaration order; any other id is silently
	 * ignored, and a repeated id overwrites the earlier value.
	 */
	@Override
	public void setData(int pId, String pValue) {
		switch (pId) {
		case 0:
			mStatus = pValue;
			break;
		case 1:
			mMessage = pValue;
			break;
		case 2:
			mScramble = pValue;
			break;
		case 3:
			mUserId = pValue;
			break;
		case 4:
			mExpirationDate = pValue;
			break;
		case 5:
			mErrorMsg = pValue;
			break;
		case 6:
			mUserType = pValue;
			break;
		case 7:
			mFreeDays = pValue;
			break;
		case 8:
			mTrialDays = pValue;
			break;
		case 9:
			mSubscriptionPrice = pValue;
			break;
		case 10:
			mGoogleWithTrialProductId = pValue;
			break;
		case 11:
			mGoogleNoTrialProductId = pValue;
		}
	}

	@Override
	public void setDefaultValues() {

	}

}
