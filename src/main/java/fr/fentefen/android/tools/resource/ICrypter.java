package fr.fentefen.android.tools.resource;

/**
 * Stream cipher used for files of type 1 (encrypted). Each call transforms a chunk in place, given the position of its
 * first byte in the file, so a file can be encrypted or decrypted chunk by chunk while it is being copied or downloaded.
 */
public interface ICrypter {
	/**
	 * Encrypts pSize bytes of pData, starting at pOffset, in place.
	 * 
	 * @param pFilePosition
	 *            position in the file of the byte pData[pOffset].
	 */
	public void encrypt(byte[] pData, int pOffset, int pSize, long pFilePosition);

	/**
	 * Decrypts pSize bytes of pData, starting at pOffset, in place.
	 * 
	 * @param pFilePosition
	 *            position in the file of the byte pData[pOffset].
	 */
	public void decrypt(byte[] pData, int pOffset, int pSize, long pFilePosition);
}
