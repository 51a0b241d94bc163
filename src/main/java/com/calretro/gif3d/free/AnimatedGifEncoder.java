package com.calretro.gif3d.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: start(path), then setDelay and setRepeat, one addFrame per frame and
 * finish(). Each frame gets its own table of at most 256 colours, chosen by median cut over its
 * pixels, and LZW-compressed colour indices.
 */
public class AnimatedGifEncoder {

	private OutputStream out;
	private int width, height;
	private int delay;          // hundredths of a second
	private int repeat = -1;    // -1: no looping extension, 0: loop forever
	private boolean firstFrame = true;

	public boolean start(String path) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			out.write("GIF89a".getBytes("US-ASCII"));
			firstFrame = true;
			return true;
		} catch (IOException e) {
			out = null;
			return false;
		}
	}

	public void setDelay(int ms) {
		delay = Math.round(ms / 10.0f);
	}

	public void setRepeat(int count) {
		repeat = count;
	}

	public boolean addFrame(Bitmap frame) {
		if (out == null || frame == null) {
			return false;
		}
		try {
			if (firstFrame) {
				width = frame.getWidth();
				height = frame.getHeight();
				writeShort(width);
				writeShort(height);
				out.write(new byte[]{0, 0, 0});   // no global colour table
				if (repeat >= 0) {
					out.write(new byte[]{0x21, (byte) 0xFF, 11});
					out.write("NETSCAPE2.0".getBytes("US-ASCII"));
					out.write(new byte[]{3, 1});
					writeShort(repeat);
					out.write(0);
				}
				firstFrame = false;
			}
			if (frame.getWidth() != width || frame.getHeight() != height) {
				Bitmap sized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				new Canvas(sized).drawBitmap(frame, 0, 0, null);
				frame = sized;
			}
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);

			// graphic control extension with the delay
			out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
			writeShort(delay);
			out.write(new byte[]{0, 0});
			// image descriptor with a local table of 256 colours
			out.write(0x2C);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			out.write(0x87);

			byte[] indices = new byte[pixels.length];
			out.write(quantize(pixels, indices));
			writeLzw(indices);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (out == null) {
			return false;
		}
		try {
			out.write(0x3B);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			out = null;
		}
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	private static int component(int bin, int channel) {
		return (bin >> (10 - 5 * channel)) & 0x1F;
	}

	/**
	 * Median cut over the frame's colours, counted in bins of 5 bits a channel: the box with the
	 * most pixels is split at the median of its widest channel until there are 256 boxes or none
	 * can be split. Each box's colour is the mean of its pixels. Fills indices and returns the
	 * 768-byte colour table.
	 */
	private static byte[] quantize(int[] pixels, byte[] indices) {
		int[] count = new int[32768];
		long[][] sum = new long[3][32768];
		for (int p : pixels) {
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			int bin = (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
			count[bin]++;
			sum[0][bin] += r;
			sum[1][bin] += g;
			sum[2][bin] += b;
		}
		int[] bins = new int[32768];
		int nBins = 0;
		for (int i = 0; i < 32768; i++) {
			if (count[i] > 0) bins[nBins++] = i;
		}
		int[] start = new int[256], end = new int[256];
		long[] pixelsIn = new long[256];
		int boxes = 1;
		end[0] = nBins;
		pixelsIn[0] = pixels.length;
		while (boxes < 256) {
			int best = -1;
			long bestPixels = 0;
			for (int i = 0; i < boxes; i++) {
				if (end[i] - start[i] > 1 && pixelsIn[i] > bestPixels) { best = i; bestPixels = pixelsIn[i]; }
			}
			if (best < 0) break;
			int channel = 0, widest = -1;
			for (int c = 0; c < 3; c++) {
				int min = 31, max = 0;
				for (int j = start[best]; j < end[best]; j++) {
					min = Math.min(min, component(bins[j], c));
					max = Math.max(max, component(bins[j], c));
				}
				if (max - min > widest) { widest = max - min; channel = c; }
			}
			int[] keys = new int[end[best] - start[best]];
			for (int j = 0; j < keys.length; j++) {
				int bin = bins[start[best] + j];
				keys[j] = component(bin, channel) << 15 | bin;
			}
			Arrays.sort(keys);
			long half = 0, lower = 0;
			int split = start[best] + 1;
			for (int j = 0; j < keys.length; j++) {
				bins[start[best] + j] = keys[j] & 0x7FFF;
				half += count[keys[j] & 0x7FFF];
				if (j == 0 || (half * 2 <= bestPixels && j + 1 < keys.length)) {
					split = start[best] + j + 1;
					lower = half;
				}
			}
			start[boxes] = split;
			end[boxes] = end[best];
			end[best] = split;
			pixelsIn[boxes] = bestPixels - lower;
			pixelsIn[best] = lower;
			boxes++;
		}
		byte[] table = new byte[768];
		int[] paletteOf = new int[32768];
		for (int i = 0; i < boxes; i++) {
			long n = 0, r = 0, g = 0, b = 0;
			for (int j = start[i]; j < end[i]; j++) {
				int bin = bins[j];
				paletteOf[bin] = i;
				n += count[bin];
				r += sum[0][bin];
				g += sum[1][bin];
				b += sum[2][bin];
			}
			if (n == 0) continue;
			table[i * 3] = (byte) Math.round((double) r / n);
			table[i * 3 + 1] = (byte) Math.round((double) g / n);
			table[i * 3 + 2] = (byte) Math.round((double) b / n);
		}
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			indices[i] = (byte) paletteOf[((p >> 19) & 0x1F) << 10 | ((p >> 11) & 0x1F) << 5 | ((p >> 3) & 0x1F)];
		}
		return table;
	}

	// LZW bit packing into data sub-blocks of at most 255 bytes
	private final byte[] block = new byte[255];
	private int blockSize, bitBuffer, bitCount;

	private void writeCode(int code, int codeSize) throws IOException {
		bitBuffer |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8) {
			writeByte(bitBuffer & 0xFF);
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockSize++] = (byte) b;
		if (blockSize == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		if (blockSize > 0) {
			out.write(blockSize);
			out.write(block, 0, blockSize);
			blockSize = 0;
		}
	}

	/**
	 * Codes of 8-bit indices: clear is 256, end 257; the code size grows from 9 to 12 bits as the
	 * table fills, and a full table of 4096 codes is cleared. A table entry is stamped with the
	 * generation of the table it belongs to, so a clear needs no wipe.
	 */
	private void writeLzw(byte[] indices) throws IOException {
		final int clear = 256, end = 257;
		out.write(8);
		blockSize = 0;
		bitBuffer = 0;
		bitCount = 0;
		int[] table = new int[4096 << 8];
		int generation = 1;
		int codeSize = 9, next = end + 1;
		writeCode(clear, codeSize);
		int prefix = indices[0] & 0xFF;
		for (int i = 1; i < indices.length; i++) {
			int k = indices[i] & 0xFF;
			int key = prefix << 8 | k;
			int entry = table[key];
			if (entry >>> 12 == generation) {
				prefix = entry & 0xFFF;
				continue;
			}
			writeCode(prefix, codeSize);
			if (next < 4096) {
				table[key] = generation << 12 | next++;
				if (next > (1 << codeSize) && codeSize < 12) codeSize++;
			} else {
				writeCode(clear, codeSize);
				generation++;
				codeSize = 9;
				next = end + 1;
			}
			prefix = k;
		}
		writeCode(prefix, codeSize);
		// the reader adds one more entry on the last code before it reads the end code
		if (next == (1 << codeSize) && codeSize < 12) codeSize++;
		writeCode(end, codeSize);
		if (bitCount > 0) writeByte(bitBuffer & 0xFF);
		flushBlock();
		out.write(0);
	}
}
