package fr.melvono.musicme.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerEncryptStoreTest {
	@Test
	public void subscriptionBodyGoesBothWays() {
		String lXml = "<Request><Action>SignIn</Action><Login>ana@mail.example</Login></Request>";
		String lEncrypted = ManagerEncryptStore.encrypt(lXml);
		assertFalse(lEncrypted.contains("SignIn"));
		assertEquals(lXml, ManagerEncryptStore.decrypt(lEncrypted));
	}
}
