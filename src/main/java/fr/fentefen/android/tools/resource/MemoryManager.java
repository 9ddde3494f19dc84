/*
 * Keeps a static pool of 32 KiB buffers shared by every thread. getMemorySlot pops the last free
 * slot or allocates a new one, and MemorySlot.deallocate pushes it back through releaseMemorySlot.
 * The free list is also the lock. It holds at most 8 slots and never the same slot twice.
 */
package fr.fentefen.android.tools.resource;

import java.util.ArrayList;

/**
 * Pool of byte buffers for streaming reads and writes. A new buffer is allocated when none is free.
 */
public class MemoryManager {
	/** Size of each buffer. */
	private static final int SLOT_SIZE = 32 * 1024;
	/** Number of free buffers kept for reuse. */
	private static final int MAX_FREE_SLOTS = 8;

	/**
	 * Free slots only; a handed-out slot is not referenced here until it is given back.
	 */
	private static final ArrayList<MemorySlot> sFreeSlots = new ArrayList<MemorySlot>();

	/**
	 * @return a free slot of SLOT_SIZE bytes, to be given back with MemorySlot.deallocate().
	 */
	public static MemorySlot getMemorySlot() {
		synchronized (sFreeSlots) {
			if (!sFreeSlots.isEmpty()) {
				return sFreeSlots.remove(sFreeSlots.size() - 1);
			}
		}
		// Allocated outside the lock, so a busy pool never blocks other threads while the new
		// array is created.
		return new MemorySlot(SLOT_SIZE);
	}

	static void releaseMemorySlot(MemorySlot pSlot) {
		synchronized (sFreeSlots) {
			// A slot given back twice is kept once, and slots beyond the eighth are simply
			// dropped.
			if (sFreeSlots.size() < MAX_FREE_SLOTS && !sFreeSlots.contains(pSlot)) {
				sFreeSlots.add(pSlot);
			}
		}
	}
}
