/*
 * Builds the XML request bodies for subscription, trial, device and billing operations. Each
 * static method serializes an AndroidArguments root carrying two namespace declarations, an Action
 * element naming the operation and the fields that operation needs, then returns the text. The
 * methods share no state: each uses a fresh serializer and writer, so they can be called in any
 * order. The integer constants are result codes grouped per operation, and a code has meaning only
 * within its group. Any serializer failure is rethrown as an unchecked RuntimeException.
 */
package fr.melvono.musicme.tools;

import android.content.Context;
import android.util.Xml;

import fr.fentefen.android.tools.UDIDGenerator;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ManagerSubscription {

	/**
	 * Sign-up result codes. 0 and -1 carry the same values in every group, so a result must be
	 * compared against the group that matches the request sent.
	 */
	public final static int CODE_SIGN_UP_OK = 0;
	public final static int CODE_SIGN_UP_ERROR_SYSTEM = -1;
	public final static int CODE_SIGN_UP_ERROR_ARGUMENTS = 1;
	public final static int CODE_SIGN_UP_ERROR_PASSWORD = 2;
	public final static int CODE_SIGN_UP_SIGN_IN = 3;

	/**
	 * Sign-in result codes. The group has no value 5, and 3 here names a different outcome than 3
	 * in the sign-up group.
	 */
	public final static int CODE_SIGN_IN_OK = 0;
	public final static int CODE_SIGN_IN_ERROR_SYSTEM = -1;
	public final static int CODE_SIGN_IN_NOT_FOUND = 1;
	public final static int CODE_SIGN_IN_EXPIRED = 2;
	public final static int CODE_SIGN_IN_UPGRADE = 3;
	public final static int CODE_SIGN_IN_ERROR_UNAVAILABLE = 4;
	public final static int CODE_SIGN_IN_PASSWORD = 6;

	/**
	 * Trial eligibility results, with only success, system error and ineligible defined.
	 */
	public final static int CODE_CHECK_TRIAL_OK = 0;
	public final static int CODE_CHECK_TRIAL_ERROR_SYSTEM = -1;
	public final static int CODE_CHECK_TRIAL_INELIGIBLE = 1;

	/**
	 * Activation with a trial defines only success (0) and system error (-1); the non-trial group
	 * below has the same two values.
	 */
	public final static int CODE_ACTIVATE_WITH_TRIAL_OK = 0;
	public final static int CODE_ACTIVATE_WITH_TRIAL_ERROR_SYTEM = -1;

	public final static int CODE_ACTIVATE_WITHOUT_TRIAL_OK = 0;
	public final static int CODE_ACTIVATE_WITHOUT_TRIAL_ERROR_SYTEM = -1;

	/**
	 * Subscription check results, where 1 to 3 are the outcomes other than success and a system
	 * error.
	 */
	public final static int CODE_CHECK_USER_SUBSCRIPTION_OK = 0;
	public final static int CODE_CHECK_USER_SUBSCRIPTION_ERROR_SYSTEM = -1;
	public final static int CODE_CHECK_USER_SUBSCRIPTION_NOT_FOUND = 1;
	public final static int CODE_CHECK_USER_SUBSCRIPTION_EXPIRED = 2;
	public final static int CODE_CHECK_USER_SUBSCRIPTION_UNAUTHORIZED = 3;

	public final static int CODE_CHECK_DEVICE_ACTIVATION_OK = 0;
	public final static int CODE_CHECK_DEVICE_ACTIVATION_ERROR_SYSTEM = -1;
	public final static int CODE_CHECK_DEVICE_ACTIVATION_AVAILABLE = 1;
	public final static int CODE_CHECK_DEVICE_ACTIVATION_EXPIRED = 2;
	public final static int CODE_CHECK_DEVICE_ACTIVATION_UNAVAILABLE = 3;

	/**
	 * Device activation and billing configuration requests also define only success and system
	 * error.
	 */
	public final static int CODE_ACTIVATE_DEVICE_OK = 0;
	public final static int CODE_ACTIVATE_DEVICE_ERROR_SYSTEM = -1;

	public final static int CODE_GET_BILLING_CONFIG_OK = 0;
	public final static int CODE_GET_BILLING_CONFIG_ERROR_SYSTEM = -1;

	/**
	 * Returns the SignIn request with Action, then DeviceId, then Email and Password as element
	 * text, in that order.
	 */
	public static String createSignIn(String pEmail, String pPassword,
			Context pContext) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "SignIn";
		String lTagDeviceId = "DeviceId";
		String lTagEmail = "Email";
		String lTagPassword = "Password";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			// Output goes to an in-memory StringWriter, so no stream needs closing and the result
			// is read with toString.
			lSerializer.setOutput(lWriter);

			// startDocument is never called, so the returned text has no XML declaration and
			// begins with this root tag.
			lSerializer.startTag("", lTagAndroidArguments);
			// The namespace declarations are written as ordinary attributes with an empty
			// namespace rather than through setPrefix, so they appear literally on the root and
			// element names carry no prefix.
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			// The Action element's text names the operation; it is the one value that differs
			// between this method and createSignUp.
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagDeviceId);
			// The device id is fetched from UDIDGenerator at call time rather than passed in,
			// which is the only reason a Context is required.
			lSerializer.text(UDIDGenerator.getUDID(pContext));
			lSerializer.endTag("", lTagDeviceId);

			lSerializer.startTag("", lTagEmail);
			// The serializer escapes markup characters in element text, so the email and password
			// need no escaping beforehand.
			lSerializer.text(pEmail);
			lSerializer.endTag("", lTagEmail);

			lSerializer.startTag("", lTagPassword);
			lSerializer.text(pPassword);
			lSerializer.endTag("", lTagPassword);

			lSerializer.endTag("", lTagAndroidArguments);

			// endDocument closes any still-open tags and flushes the writer; toString must come
			// after it or the returned text may be incomplete.
			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			// Setup or write failures surface as an unchecked RuntimeException wrapping the cause,
			// so callers get no error code and need no checked handler.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the same document as createSignIn except that Action is SignUp, with the device id,
	 * email and password in the same order.
	 */
	public static String createSignUp(String pEmail, String pPassword,
			Context pContext) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "SignUp";
		String lTagDeviceId = "DeviceId";
		String lTagEmail = "Email";
		String lTagPassword = "Password";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagDeviceId);
			lSerializer.text(UDIDGenerator.getUDID(pContext));
			lSerializer.endTag("", lTagDeviceId);

			lSerializer.startTag("", lTagEmail);
			lSerializer.text(pEmail);
			lSerializer.endTag("", lTagEmail);

			lSerializer.startTag("", lTagPassword);
			lSerializer.text(pPassword);
			lSerializer.endTag("", lTagPassword);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the CheckTrialEligibility request, the only one here that pairs a UserId with the
	 * DeviceId; DeviceId is written first.
	 */
	public static String createCheckTrialEligibility(String pUserId,
			Context pContext) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "CheckTrialEligibility";
		String lTagDeviceId = "DeviceId";
		String lTagUserId = "UserId";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagDeviceId);
			lSerializer.text(UDIDGenerator.getUDID(pContext));
			lSerializer.endTag("", lTagDeviceId);

			lSerializer.startTag("", lTagUserId);
			lSerializer.text(pUserId);
			lSerializer.endTag("", lTagUserId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the ActivateWithTrial request from a user id and a token; no Context is needed
	 * because no device id is included.
	 */
	public static String createActivateWithTrial(String pUserId,
			String pGoogleToken) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "ActivateWithTrial";
		String lTagUserId = "UserId";
		String lTagToken = "Token";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			// Token is written before UserId, the reverse of the parameter order.
			lSerializer.startTag("", lTagToken);
			// The token goes in as element text exactly as given, with no encoding applied here.
			lSerializer.text(pGoogleToken);
			lSerializer.endTag("", lTagToken);

			lSerializer.startTag("", lTagUserId);
			lSerializer.text(pUserId);
			lSerializer.endTag("", lTagUserId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Identical to createActivateWithTrial except for the Action text ActivateWithoutTrial,
	 * including Token before UserId.
	 */
	public static String createActivateWithoutTrial(String pUserId,
			String pGoogleToken) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "ActivateWithoutTrial";
		String lTagUserId = "UserId";
		String lTagToken = "Token";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagToken);
			lSerializer.text(pGoogleToken);
			lSerializer.endTag("", lTagToken);

			lSerializer.startTag("", lTagUserId);
			lSerializer.text(pUserId);
			lSerializer.endTag("", lTagUserId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the CheckUserSubscription request, which identifies the account by UserId alone with
	 * no device id.
	 */
	public static String createCheckUserSubscription(String pUserId) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "CheckUserSubscription";
		String lTagUserId = "UserId";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagUserId);
			lSerializer.text(pUserId);
			lSerializer.endTag("", lTagUserId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds CheckDeviceActivation with DeviceId as the only field; createActivateDeviceXML
	 * produces the same document apart from the Action text.
	 */
	public static String createCheckDeviceActivationXML(Context pContext) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "CheckDeviceActivation";
		String lTagDeviceId = "DeviceId";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagDeviceId);
			lSerializer.text(UDIDGenerator.getUDID(pContext));
			lSerializer.endTag("", lTagDeviceId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the ActivateDevice request: the same DeviceId-only body as
	 * createCheckDeviceActivationXML, with Action set to ActivateDevice.
	 */
	public static String createActivateDeviceXML(Context pContext) {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "ActivateDevice";
		String lTagDeviceId = "DeviceId";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.startTag("", lTagDeviceId);
			lSerializer.text(UDIDGenerator.getUDID(pContext));
			lSerializer.endTag("", lTagDeviceId);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the GetBillingConfig request, whose body holds only the Action element because the
	 * method takes no arguments to send.
	 */
	public static String createBillingConfigXML() {

		String lTagAndroidArguments = "AndroidArguments";
		String lTagAction = "Action";
		String lTagActionAttribute = "GetBillingConfig";

		XmlSerializer lSerializer = Xml.newSerializer();
		StringWriter lWriter = new StringWriter();

		try {
			lSerializer.setOutput(lWriter);

			lSerializer.startTag("", lTagAndroidArguments);
			lSerializer.attribute("", "xmlns:i",
					"http://www.w3.org/2001/XMLSchema-instance");
			lSerializer.attribute("", "xmlns",
					"http://schemas.datacontract.org/2004/07/musicMeAnyWhere.Models");

			lSerializer.startTag("", lTagAction);
			lSerializer.text(lTagActionAttribute);
			lSerializer.endTag("", lTagAction);

			lSerializer.endTag("", lTagAndroidArguments);

			lSerializer.endDocument();

			final String lCreatedXML = lWriter.toString();
			return lCreatedXML;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
