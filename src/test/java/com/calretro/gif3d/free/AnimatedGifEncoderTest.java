/*
 * Exercises the encoder end to end on Robolectric bitmaps. Each test writes a GIF into a temporary
 * folder, reads it back through the test helper, and checks the frame count, frame size, delays,
 * loop flag and sampled pixel colours. The cases cover a later frame of another size, a frame with
 * far more colours than one table holds, and a path that cannot be opened.
 */
package com.calretro.gif3d.free;

import static com.calretro.gif3d.free.TestMedia.assertColor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGifEncoderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void twoFramesOfTheFirstSizeWithDelayLoopAndFlatColours() throws Exception {
		Bitmap first = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		first.eraseColor(0xFFDC1E1E);
		for (int y = 0; y < 30; y++) {
			for (int x = 20; x < 40; x++) first.setPixel(x, y, 0xFF1E3CC8);
		}
		// At 20x10 this frame is smaller than the first (40x30), so addFrame draws it at the top
		// left of a fresh 40x30 bitmap; every decoded frame is then 40x30, and pixel (5,5) lies
		// inside the drawn part.
		Bitmap second = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		second.eraseColor(0xFF28B43C);

		File file = new File(folder.getRoot(), "pair.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		assertTrue(encoder.start(file.getPath()));
		// setDelay rounds milliseconds to hundredths: 150 / 10.0 = 15, which is why the expected
		// delays below are 15 and 15.
		encoder.setDelay(150);
		// A repeat count of zero makes the first addFrame write the looping extension with count
		// 0, which reads back as looping forever.
		encoder.setRepeat(0);
		assertTrue(encoder.addFrame(first));
		assertTrue(encoder.addFrame(second));
		assertTrue(encoder.finish());

		TestMedia.Gif gif = TestMedia.readGif(file);
		assertEquals(2, gif.frames.size());
		assertEquals(Arrays.asList(15, 15), gif.delays);
		assertTrue(gif.loopsForever);
		for (BufferedImage frame : gif.frames) {
			assertEquals(40, frame.getWidth());
			assertEquals(30, frame.getHeight());
		}
		// Colours come back exact because each frame holds one or two 5-bit bins, so each box
		// holds a single colour and the mean of its pixels is that colour itself.
		assertEquals(0xDC1E1E, gif.frames.get(0).getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0x1E3CC8, gif.frames.get(0).getRGB(35, 25) & 0xFFFFFF);
		assertEquals(0x28B43C, gif.frames.get(1).getRGB(5, 5) & 0xFFFFFF);
	}

	@Test
	public void aPhotoOfManyColoursKeepsCloseColoursThroughTableResets() throws Exception {
		// Red follows x, green follows y and blue is their mean, giving hundreds of occupied 5-bit
		// bins; median cut must merge them into at most 256 boxes, and the 65536 indices fill and
		// clear the LZW table many times.
		Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) photo.setPixel(x, y, 0xFF000000 | x << 16 | y << 8 | (x + y) / 2);
		}
		File file = new File(folder.getRoot(), "photo.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(file.getPath());
		encoder.addFrame(photo);
		encoder.finish();

		TestMedia.Gif gif = TestMedia.readGif(file);
		// setRepeat is never called, so repeat stays -1 and no looping extension is written.
		assertFalse("no loop unless asked", gif.loopsForever);
		for (int y = 0; y < 256; y += 15) {
			// Samples every 15th pixel in each direction, 18 by 18 points from 0 to 255.
			for (int x = 0; x < 256; x += 15) assertColor(photo.getPixel(x, y), gif.frames.get(0).getRGB(x, y));
		}
	}

	@Test
	public void aFileThatCannotBeOpenedIsRefused() {
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		// The folder "missing" is never created, so opening the stream fails and start leaves out
		// null; addFrame and finish then both return false on that null stream.
		assertFalse(encoder.start(new File(folder.getRoot(), "missing/pair.gif").getPath()));
		assertFalse(encoder.addFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		assertFalse(encoder.finish());
	}
}
