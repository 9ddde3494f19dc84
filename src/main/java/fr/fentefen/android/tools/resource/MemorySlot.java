/*
 * Wraps one fixed-size byte array that MemoryManager lends out and takes back. Once deallocate is
 * called, the same array may be handed to another thread.
 */
package fr.fentefen.android.tools.resource;

/**
 * A reusable byte buffer handed out by MemoryManager.
 */
public class MemorySlot {
	private byte[] mData;

	MemorySlot(int pSize) {
		// Package-private so slots are created only by MemoryManager, always at its slot size.
		mData = new byte[pSize];
	}

	/**
	 * @return the buffer, never empty.
	 */
	public byte[] getData() {
		return mData;
	}

	/**
	 * Gives the buffer back to MemoryManager; the slot must not be used afterwards.
	 */
	public void deallocate() {
		MemoryManager.releaseMemorySlot(this);
	}
}
