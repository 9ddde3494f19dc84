/*
 * Round-trips a subscription request through encrypt and decrypt, and checks that an indented
 * reply reaches the parser's listener as bare values.
 */
package fr.melvono.musicme.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.XMLSubscriptionParser;

@RunWith(RobolectricTestRunner.class)
public class ManagerEncryptStoreTest {
	@Test
	public void subscriptionBodyGoesBothWays() {
		String lXml = "<Request><Action>SignIn</Action><Login>ana@mail.example</Login></Request>";
		String lEncrypted = ManagerEncryptStore.encrypt(lXml);
		// The action name not showing proves the text is transformed, not only wrapped.
		assertFalse(lEncrypted.contains("SignIn"));
		assertEquals(lXml, ManagerEncryptStore.decrypt(lEncrypted));
	}

	@Test
	public void indentedReplyGivesEachValueAlone() {
		DataSubscription[] lReply = new DataSubscription[1];
		// The assertions read lReply right after construction, so the listener must be called
		// before the constructor returns.
		new XMLSubscriptionParser("<Response>\n  <Status>0</Status>\n  <UserId>42</UserId>\n</Response>\n", false, pData -> lReply[0] = pData);
		assertEquals("0", lReply[0].mStatus);
		assertEquals("42", lReply[0].mUserId);
	}
}
