/*
 * Encodes strings reversibly. encrypt drops low control characters, prefixes a two-hex-digit
 * checksum, shifts each remaining character by a repeating digit key and Base64-encodes the bytes.
 * decrypt reads the checksum back to find where the key starts, then undoes each shift. Both
 * methods rebuild the key the same way, so a change to its derivation in one must be made in the
 * other.
 */
package fr.melvono.musicme.tools;

import android.util.Base64;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class ManagerEncryptStore {

	// Encrypts a string with a checksum prefix and a key derived from the
	// digits of pi, then encodes the result in Base64
	public static String encrypt(String input) {
		ArrayList<Byte> output = new ArrayList<Byte>();
		byte c;
		int chr;
		int i = 0;
		int cs = 0;
		StringBuilder tmp = new StringBuilder();
		int seed;
		// The key comes from the first nine characters of Math.PI with the decimal point removed,
		// leaving eight single-digit values.
		String lTempPI = String.valueOf(Math.PI).substring(0, 9);
		lTempPI = lTempPI.replace(",", "");
		lTempPI = lTempPI.replace(".", ",");
		String pi = lTempPI.replace(",", "").replace(".", ",");
		// convert to an array of decimals
		byte[] crypt = new byte[pi.length()];

		for (int j = 0; j < pi.length(); j++) {
			crypt[j] = Byte.valueOf(String.valueOf(pi.charAt(j)));
		}
		while (i < input.length()) {
			chr = (byte) input.charAt(i);
			// characters below 20 are skipped
			if (chr < 20) {
				i++;
			} else {
				cs = cs + chr;// we add the ascii values of all the letters to a
								// checksum
				tmp.append(input.charAt(i));// we strip the junk out from input
				i++;
			}
		}
		input = tmp.toString();// this is the stripped input
		cs = cs % 256;// checksum kept in one byte
		// The checksum also picks the key's starting digit: for input "AB", cs is 65 + 66 = 131,
		// seed is 131 % 8 = 3 and the prefix is "83".
		seed = (cs) % crypt.length;
		String lStringToBytes;

		// Padding keeps the prefix at exactly two hex characters, which decrypt reads back as
		// bytes 0 and 1.
		if (cs < 16) {
			lStringToBytes = "0"
					+ Integer.toHexString(Integer.parseInt(String.valueOf(cs)));
		} else {
			lStringToBytes = Integer.toHexString(Integer.parseInt(String
					.valueOf(cs)));
		}

		for (byte b : EncodingUtils.getAsciiBytes(lStringToBytes)) {
			output.add(b);// we add the checksum to the beginning of the output
		}

		for (i = 0; i < input.length(); i++) {
			c = crypt[((seed + i) % crypt.length)];
			chr = (byte) input.charAt(i) + c;
			if (chr > 255) {
				chr = chr - 245;// wrap values above the extended ascii range
			}
			output.add((byte) chr);
		}

		byte[] loutput = new byte[output.size()];
		for (i = 0; i < output.size(); i++) {
			loutput[i] = output.get(i).byteValue();
		}
		return new String(Base64.encodeToString(loutput, Base64.DEFAULT));
	}

	// Reverses encrypt(); returns "0xff" when the input is too short
	public static String decrypt(String input) {
		String output = "";
		byte[] binput = Base64.decode(input, Base64.DEFAULT);
		if (binput.length < 2) {
			output = "0xff";
		} else {
			String lTempPI = String.valueOf(Math.PI).substring(0, 9);
			lTempPI = lTempPI.replace(",", "");
			lTempPI = lTempPI.replace(".", ",");
			String pi = lTempPI.replace(",", "").replace(".", ",");

			// convert to an array of decimals
			int[] crypt = new int[pi.length()];
			for (int j = 0; j < pi.length(); j++) {
				crypt[j] = Byte.valueOf(String.valueOf(pi.charAt(j)))
						.byteValue();
			}
			int chr;
			int c;
			// The first two decoded bytes are the hex checksum; Integer.valueOf throws
			// NumberFormatException if they are not hex digits.
			int cs = Integer.valueOf("" + (char) binput[0] + (char) binput[1],
					16).intValue();
			int seed = cs % crypt.length;
			int i = 2;
			while (i < binput.length) {
				// Payload bytes start at index 2, so subtracting 2 lines the key index up with
				// encrypt's seed + i.
				c = crypt[((seed + i - 2) % crypt.length)];
				// Masking turns the signed byte into a value from 0 to 255.
				chr = binput[i] & 0xFF;
				if (chr < 20)// values below 20 were wrapped during encryption
				{
					chr += 245;
				}
				chr = chr - c;
				output = output + Character.toString((char) chr);
				i++;
			}
		}
		return output;
	}

}
