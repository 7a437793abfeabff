package com.lannono.blackquest.ondevice;

import java.io.ByteArrayOutputStream;

/**
 * Applies a patch block by block: every block starts with a varint, how many bytes are copied from the input, then how many of those
 * are changed (each an offset gap and a byte added to it), then how many bytes are appended and those bytes, then a ZigZag move of the
 * input position; the file is over when the blocks are.
 */
final class EuropePatch {

	/** SHA-1 checksum used with this patch. */
	static final String EUROPE_SHA1 = "796ad8369354e48aa15644d4707dd70bd3bc3b4c";

	private final byte[] from;
	private final byte[] patch;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int position;
	private long read; //position in the input
	private boolean failed;

	private EuropePatch(byte[] from, byte[] patch) {
		this.from = from;
		this.patch = patch;
	}

	/** The patched file, or null when the patch doesn't fit the file. */
	static byte[] apply(byte[] from, byte[] patch) {
		// An empty patch gives null, not an empty file.
		if (patch == null || patch.length == 0) {
			return null;
		}
		EuropePatch run = new EuropePatch(from, patch);
		while (run.position < patch.length) {
			if (!run.block()) {
				return null;
			}
		}
		return run.out.toByteArray();
	}

	private int nextByte() {
		if (position >= patch.length) {
			failed = true;
			// Reading past the end marks the patch as failed, and callers check failed.
			return 0;
		}
		return patch[position++] & 0xff;
	}

	private long number() {
		//at most ten 7-bit groups: a number that doesn't end fails the patch.
		long result = 0;
		// Shifts 0 to 63 give ten 7-bit groups; bits beyond 64 are dropped.
		for (int shift = 0; shift < 64; shift += 7) {
			int b = nextByte();
			result |= (long) (b & 0x7f) << shift;
			if (b < 0x80) {
				return result;
			}
		}
		failed = true; //a number that never ends: the patch is broken
		return 0;
	}

	private boolean block() {
		long overwrite = number();
		// The copied range from read must lie inside the input, so the int casts below can't
		// overflow.
		if (overwrite < 0 || read > from.length || overwrite > from.length - read) {
			return false;
		}
		byte[] buffer = new byte[(int) overwrite];
		System.arraycopy(from, (int) read, buffer, 0, buffer.length);

		long codes = number(); //changes: a gap since the last changed byte, then a byte added to it
		long pos = 0;
		for (long i = 0; i < codes && !failed; ++i) {
			pos += number();
			// Positions count from the block start: gaps 3 then 0 change bytes 3 and 4.
			if (pos < 0 || pos >= overwrite) {
				return false;
			}
			// The addition wraps modulo 256.
			buffer[(int) pos++] += nextByte();
		}
		out.write(buffer, 0, buffer.length);

		long appended = number();
		for (long i = 0; i < appended && !failed; ++i) {
			out.write(nextByte());
		}
		// The next block reads from the end of this copy, moved by the ZigZag distance.
		return moveRead(read + overwrite) && !failed;
	}

	/** Moves the input position by a ZigZag-coded distance from the end of the block. */
	private boolean moveRead(long end) {
		long zigzag = number();
		// Even values move forward, odd ones back: 4 gives end + 2, 5 gives end - 3.
		long delta = zigzag >>> 1;
		if (delta > from.length) {
			return false;
		}
		if ((zigzag & 1) == 0) {
			read = end + delta;
		} else {
			if (delta >= end) {
				return false;
			}
			read = end - delta - 1;
		}
		return true;
	}
}
