/*
 * Builds a GIF89a animation as bytes written straight to the stream: start writes the signature,
 * the first addFrame fixes the canvas size and writes the screen descriptor and optional loop
 * block, and each addFrame then writes one frame with its own colour table. quantize turns a
 * frame's ARGB pixels into palette indexes, which LzwWriter packs into sub-blocks. Calls must come
 * in the order start, addFrame for each frame, then finish; addFrame fails before start and after
 * finish, and setRepeat only counts if called before the first frame.
 */
package com.alroza.flipplanet.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF (GIF89a) frame by frame to an output stream: start, addFrame for each
 * bitmap, finish. The first frame sets the size; each frame gets its own 256-colour table made
 * from its most used colours, and is LZW-compressed.
 */
public class AnimatedGifEncoder {

	/**
	 * Owned by the caller; finish flushes it but does not close it.
	 */
	private OutputStream out;
	/**
	 * True between a successful start and finish; addFrame refuses frames while false.
	 */
	private boolean started;
	private boolean firstFrame = true;
	/**
	 * Set from the first frame; later frames of another size are scaled to it.
	 */
	private int width, height;
	/** in hundredths of a second */
	private int delay = 0;
	/** -1: play once; 0: loop for ever; n: play n more times */
	private int repeat = -1;

	public void setDelay(int ms) {
		// Converts milliseconds to GIF's hundredths: 125 ms gives Math.round(12.5f) = 13.
		delay = Math.round(ms / 10.0f);
	}

	public void setFrameRate(float fps) {
		if (fps > 0f) {
			// 15 fps gives round(6.67) = 7 hundredths; zero or negative rates leave the delay as
			// it was.
			delay = Math.round(100f / fps);
		}
	}

	public void setRepeat(int iter) {
		// Negative counts are ignored, so this method cannot set play-once back after looping was
		// chosen.
		if (iter >= 0) {
			repeat = iter;
		}
	}

	public boolean start(OutputStream os) {
		if (os == null) return false;
		out = os;
		try {
			writeString("GIF89a");
		} catch (IOException e) {
			return false;
		}
		started = true;
		return true;
	}

	public boolean addFrame(Bitmap im) {
		if (im == null || !started) return false;
		try {
			if (firstFrame) {
				width = im.getWidth();
				height = im.getHeight();
				writeScreenDescriptor();
				// Only on the first frame, so the loop block sits between the screen descriptor
				// and the first image.
				if (repeat >= 0) writeLoopExtension();
			}
			Bitmap frame = im;
			if (im.getWidth() != width || im.getHeight() != height) {
				// Filtering off gives a nearest-neighbour resize to the first frame's size.
				frame = Bitmap.createScaledBitmap(im, width, height, false);
			}
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			// Recycles only the scaled copy made here; the caller's bitmap is left alone.
			if (frame != im) frame.recycle();

			// Entries past the frame's distinct colour count stay 0 and are written as black.
			int[] palette = new int[256];
			byte[] indexed = quantize(pixels, palette);

			writeGraphicControl();
			writeImageDescriptor();
			writePalette(palette);
			// Minimum code size 8 matches the 256-entry local colour table.
			new LzwWriter(out).write(indexed, 8);
			firstFrame = false;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (!started) return false;
		// Cleared before writing, so the session ends even if the trailer fails.
		started = false;
		try {
			out.write(0x3b); // trailer
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Maps each pixel (alpha laid over white) to the nearest of the frame's 256 most used colours. */
	static byte[] quantize(int[] pixels, int[] palette) {
		// One counter per 15-bit colour: 5 bits each of red, green and blue.
		int[] counts = new int[1 << 15];
		int[] keys = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int a = Color.alpha(c);
			// Blends over white: red 0 at alpha 128 gives (0 + 255 * 127) / 255 = 127.
			int r = (Color.red(c) * a + 255 * (255 - a)) / 255;
			int g = (Color.green(c) * a + 255 * (255 - a)) / 255;
			int b = (Color.blue(c) * a + 255 * (255 - a)) / 255;
			// Keeps the top 5 bits of each channel: (255, 128, 0) gives 31 << 10 | 16 << 5 | 0 =
			// 32256.
			int key = (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
			keys[i] = key;
			counts[key]++;
		}
		Integer[] used = new Integer[countUsed(counts)];
		int u = 0;
		for (int k = 0; k < counts.length; k++) {
			if (counts[k] > 0) used[u++] = k;
		}
		final int[] cnt = counts;
		// Most used first; the object sort is stable, so ties stay in ascending key order.
		Arrays.sort(used, (x, y) -> cnt[y] - cnt[x]);
		// With 256 or fewer distinct keys, every key gets an exact palette entry.
		int n = Math.min(256, used.length);
		for (int i = 0; i < n; i++) palette[i] = keyToRgb(used[i]);
		int[] nearest = new int[1 << 15];
		// Caches the chosen index per key, so the palette is searched once per distinct colour,
		// not once per pixel.
		Arrays.fill(nearest, -1);
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int key = keys[i];
			if (nearest[key] < 0) {
				int rgb = keyToRgb(key), best = 0, bestD = Integer.MAX_VALUE;
				// Nearest by squared RGB distance; only a strictly smaller distance replaces the
				// best, so ties go to the earlier, more used entry.
				for (int p = 0; p < n; p++) {
					int dr = ((palette[p] >> 16) & 0xff) - ((rgb >> 16) & 0xff);
					int dg = ((palette[p] >> 8) & 0xff) - ((rgb >> 8) & 0xff);
					int db = (palette[p] & 0xff) - (rgb & 0xff);
					int d = dr * dr + dg * dg + db * db;
					if (d < bestD) {
						bestD = d;
						best = p;
					}
				}
				nearest[key] = best;
			}
			// Indexes above 127 become negative bytes; LzwWriter reads them back with & 0xff.
			indexed[i] = (byte) nearest[key];
		}
		return indexed;
	}

	private static int countUsed(int[] counts) {
		int n = 0;
		for (int c : counts) if (c > 0) n++;
		return n;
	}

	private static int keyToRgb(int key) {
		int r = (key >> 10) & 31, g = (key >> 5) & 31, b = key & 31;
		// Widens 5 bits to 8 by repeating the top bits: 31 becomes 248 | 7 = 255 and 16 becomes
		// 128 | 4 = 132.
		return (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
	}

	private void writeScreenDescriptor() throws IOException {
		writeShort(width);
		writeShort(height);
		out.write(0x70); // no global colour table, 8-bit colour resolution
		out.write(0); // background colour index
		out.write(0); // no aspect ratio
	}

	private void writeLoopExtension() throws IOException {
		out.write(0x21);
		out.write(0xff);
		out.write(11);
		writeString("NETSCAPE2.0");
		out.write(3);
		out.write(1);
		writeShort(repeat);
		out.write(0);
	}

	private void writeGraphicControl() throws IOException {
		out.write(0x21);
		out.write(0xf9);
		out.write(4);
		out.write(0x04); // disposal: leave the frame in place; no transparency
		writeShort(delay);
		out.write(0); // transparent colour index (unused)
		out.write(0);
	}

	private void writeImageDescriptor() throws IOException {
		out.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(0x87); // local colour table of 256 entries
	}

	/**
	 * Writes all 256 entries, matching the table size flag in the image descriptor.
	 */
	private void writePalette(int[] palette) throws IOException {
		for (int c : palette) {
			out.write((c >> 16) & 0xff);
			out.write((c >> 8) & 0xff);
			out.write(c & 0xff);
		}
	}

	private void writeShort(int v) throws IOException {
		// Little-endian: 300 is written as 0x2c, then 0x01.
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private void writeString(String s) throws IOException {
		// Keeps only the low byte of each char, which fits the ASCII tags written here.
		for (int i = 0; i < s.length(); i++) out.write((byte) s.charAt(i));
	}

	/** GIF's variable-length LZW, written in data sub-blocks of at most 255 bytes. */
	static class LzwWriter {
		private static final int MAX_CODES = 4096;
		private final OutputStream out;
		private final byte[] block = new byte[255];
		/**
		 * bitBuf holds pending bits, least significant first; bitCount says how many; codeSize is
		 * the current code width in bits.
		 */
		private int blockLen, bitBuf, bitCount, codeSize;

		LzwWriter(OutputStream out) {
			this.out = out;
		}

		void write(byte[] data, int minCodeSize) throws IOException {
			out.write(minCodeSize);
			// With minCodeSize 8, clear is 256, end of information is 257, and new codes start at
			// 258 with a 9-bit width.
			int clear = 1 << minCodeSize, eoi = clear + 1;
			// Indexed by prefix code << minCodeSize | next byte; prefixes stay below 4096, so
			// every key fits.
			int[] table = new int[MAX_CODES << minCodeSize];
			Arrays.fill(table, -1);
			codeSize = minCodeSize + 1;
			int next = eoi + 1;
			emit(clear);
			if (data.length > 0) {
				int prefix = data[0] & 0xff;
				for (int i = 1; i < data.length; i++) {
					int k = data[i] & 0xff;
					int key = prefix << minCodeSize | k;
					// The current string plus this byte is already in the table, so the string
					// grows and reading goes on.
					if (table[key] >= 0) {
						prefix = table[key];
						continue;
					}
					emitData(prefix, next);
					// At 4096 codes the table is full: a clear code goes out at 12 bits, and the
					// table, width and next code are reset.
					if (next < MAX_CODES) {
						table[key] = next++;
					} else {
						emit(clear);
						Arrays.fill(table, -1);
						codeSize = minCodeSize + 1;
						next = eoi + 1;
					}
					prefix = k;
				}
				emitData(prefix, next);
			}
			emit(eoi);
			// Pads the last partial byte with zero bits.
			if (bitCount > 0) byteOut(bitBuf & 0xff);
			flushBlock();
			out.write(0); // block terminator
		}

		/** A data code; the code size grows once the next code to be made no longer fits. */
		private void emitData(int code, int next) throws IOException {
			emit(code);
			// At 9 bits, once next reaches 512 the codes after this one go out at 10 bits; the
			// width stops at 12.
			if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
		}

		private void emit(int code) throws IOException {
			// Places the code above the pending bits and sends out each full byte.
			bitBuf |= code << bitCount;
			bitCount += codeSize;
			while (bitCount >= 8) {
				byteOut(bitBuf & 0xff);
				bitBuf >>>= 8;
				bitCount -= 8;
			}
		}

		private void byteOut(int b) throws IOException {
			block[blockLen++] = (byte) b;
			// A full 255-byte block is written at once, after its length byte.
			if (blockLen == 255) flushBlock();
		}

		private void flushBlock() throws IOException {
			if (blockLen > 0) {
				out.write(blockLen);
				out.write(block, 0, blockLen);
				blockLen = 0;
			}
		}
	}
}
