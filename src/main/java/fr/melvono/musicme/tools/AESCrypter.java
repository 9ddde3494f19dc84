/*
 * Gives the two ICrypter calls one shared key stream routine. Both build the counter blocks that
 * cover the chunk, run them through a lazily created AES cipher, and XOR the result into the data
 * in place. The cipher is shared, so both calls are synchronized.
 */
package fr.melvono.musicme.tools;

import fr.fentefen.android.tools.resource.ICrypter;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode with the per-install key of Settings.getAESKey(), for the offline "audio_" files.
 * <p>
 * The counter block of the byte at position p of a file is the block number p / 16 (big-endian, in the last 8 bytes
 * of the block), so any chunk can be encrypted or decrypted on its own given its position in the file: files are
 * processed chunk by chunk while they are copied or downloaded. Encrypting and decrypting are the same operation, and
 * the encrypted file has the size of the plain one.
 */
public class AESCrypter implements ICrypter {
	private static final int BLOCK_SIZE = 16;

	/** AES on the counter blocks; ECB here is only the block function of the counter mode. */
	private Cipher mCipher;

	public AESCrypter() {
	}

	@Override
	public synchronized void encrypt(byte[] pData, int pOffset, int pSize, long pFilePosition) {
		applyKeyStream(pData, pOffset, pSize, pFilePosition);
	}

	@Override
	public synchronized void decrypt(byte[] pData, int pOffset, int pSize, long pFilePosition) {
		applyKeyStream(pData, pOffset, pSize, pFilePosition);
	}

	/**
	 * XORs the chunk with the key stream from pFilePosition.
	 */
	private void applyKeyStream(byte[] pData, int pOffset, int pSize, long pFilePosition) {
		// An empty chunk needs no key stream and never touches the cipher.
		if (pSize <= 0) {
			return;
		}
		// For pFilePosition 20 and pSize 30: the first block is 1, 4 bytes are skipped, (4 + 30 +
		// 15) / 16 = 3 blocks are made, and key stream bytes 4 to 33 are used.
		long lFirstBlock = pFilePosition / BLOCK_SIZE;
		int lSkippedBytes = (int) (pFilePosition % BLOCK_SIZE);
		int lBlockCount = (lSkippedBytes + pSize + BLOCK_SIZE - 1) / BLOCK_SIZE;

		byte[] lCounters = new byte[lBlockCount * BLOCK_SIZE];
		for (int i = 0; i < lBlockCount; i++) {
			long lCounter = lFirstBlock + i;
			// Counter i goes into bytes 8 to 15 of its block, lowest byte last; the first 8 bytes
			// stay zero.
			for (int j = 0; j < 8; j++) {
				lCounters[i * BLOCK_SIZE + BLOCK_SIZE - 1 - j] = (byte) (lCounter >>> (8 * j));
			}
		}

		byte[] lKeyStream;
		try {
			lKeyStream = getCipher().doFinal(lCounters);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
		for (int i = 0; i < pSize; i++) {
			pData[pOffset + i] ^= lKeyStream[lSkippedBytes + i];
		}
	}

	private Cipher getCipher() throws GeneralSecurityException {
		// Made on first use, because Settings.init must have stored the key before any file is
		// processed.
		if (mCipher == null) {
			byte[] lKey = Settings.getAESKey();
			if (lKey == null) {
				throw new IllegalStateException("Settings.init has not made the AES key yet");
			}
			Cipher lCipher = Cipher.getInstance("AES/ECB/NoPadding");
			lCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(lKey, "AES"));
			mCipher = lCipher;
		}
		return mCipher;
	}
}
