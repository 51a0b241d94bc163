/*
 * Calls mycv directly on 40x30 pixel arrays, with a green block in a picture to show where a move
 * or turn carries the right picture. Tests cover the blended preview after a move and a turn,
 * rejection of bad sizes or short arrays, and a saved JPEG pair cut to the overlap. Images are
 * released after every test.
 */
package com.calretro.gif3d.free;

import static com.calretro.gif3d.free.TestMedia.assertColor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MycvTest {
	private static final int W = 40, H = 30, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final mycv cv = new mycv();

	@After
	public void release() {
		// Runs after every test; the first test also calls releaseImages twice in a row, expecting
		// the second call to be accepted.
		cv.releaseImages();
	}

	/** A picture of one colour with a green block over columns x0..x1 and rows y0..y1. */
	private static int[] picture(int color, int x0, int x1, int y0, int y1) {
		int[] pixels = new int[W * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// A range of -1 to -1 matches no pixel, which leaves the picture one colour; a row
				// range of -1 to H covers every row.
				pixels[y * W + x] = x >= x0 && x <= x1 && y >= y0 && y <= y1 ? GREEN : color;
			}
		}
		return pixels;
	}

	private Bitmap preview(int offsetX, int offsetY, float angle) {
		cv.adjustImages(offsetX, offsetY, angle);
		byte[] bmp = cv.getAdjustedImage();
		return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
	}

	@Test
	public void previewMixesThePairAndMovesAndTurnsTheRightPicture() {
		assertNull("nothing before the first adjust", cv.getAdjustedImage());
		assertTrue(cv.setSourceImageL(picture(RED, -1, -1, -1, -1), W, H));
		assertTrue(cv.setSourceImageR(picture(BLUE, 30, 30, 15, 15), W, H));

		Bitmap still = preview(0, 0, 0);
		assertEquals(W, still.getWidth());
		assertEquals(H, still.getHeight());
		// Red and blue at half each give 0x7F in each channel; where the green spot covers the
		// right picture, the blend is 0x7F7F00.
		assertColor(0x7F007F, still.getPixel(5, 5));
		assertColor(0x7F7F00, still.getPixel(30, 15));

		// An offset of (5,3) moves the spot from (30,15) to (25,12); columns 35 and beyond and
		// rows 27 and beyond lose the right picture, so they show red only.
		Bitmap moved = preview(5, 3, 0);        // left and up
		assertColor(0x7F7F00, moved.getPixel(25, 12));
		assertColor(RED, moved.getPixel(36, 5));
		assertColor(RED, moved.getPixel(5, 28));
		assertColor(0x7F007F, moved.getPixel(34, 26));

		// A turn of 90 degrees about the centre (20,15) carries the spot from (30,15) to (20,5).
		Bitmap turned = preview(0, 0, 90);      // counter-clockwise: right of the centre goes up
		assertColor(0x7F7F00, turned.getPixel(20, 5));
		assertColor(0x7F007F, turned.getPixel(30, 15));
		assertColor(RED, turned.getPixel(0, 0));

		cv.releaseImages();
		assertNull(cv.getAdjustedImage());
		cv.releaseImages();
	}

	@Test
	public void picturesOfNoSizeOrTooFewPixelsAreRefused() {
		assertFalse(cv.setSourceImageL(new int[W * H], 0, H));
		assertFalse(cv.setSourceImageR(new int[W * H], W, -1));
		assertFalse(cv.setSourceImageLforStereo(new int[W * H - 1], W, H));
		// An array of 10 values falls short of the 40 x 30 = 1200 needed.
		assertFalse(cv.setSourceImageRforStereo(new int[10], W, H, 0, 0));
	}

	@Test
	public void savedPairIsCutToTheOverlapOfTheMovedRightPicture() throws Exception {
		assertTrue(cv.setSourceImageLforStereo(picture(RED, 0, 4, -1, H), W, H));
		assertTrue(cv.setSourceImageRforStereo(picture(BLUE, 18, 22, -1, H), W, H, 5, -3));
		File left = new File(folder.getRoot(), "l.jpg"), right = new File(folder.getRoot(), "r.jpg");
		// With an offset of (5,-3), the saved frames are 40 - 5 = 35 by 30 - 3 = 27. The left
		// frame keeps columns 0 to 34, so its stripe at 0 to 4 reads green at column 2. The right
		// frame keeps columns 5 to 39, so its stripe at 18 to 22 lands at 13 to 17 and reads green
		// at column 15.
		cv.saveStereoImages(left.getPath(), right.getPath(), 5, -3, 0);

		Bitmap l = BitmapFactory.decodeFile(left.getPath()), r = BitmapFactory.decodeFile(right.getPath());
		for (Bitmap frame : new Bitmap[]{l, r}) {
			assertEquals(35, frame.getWidth());
			assertEquals(27, frame.getHeight());
		}
		assertColor(GREEN, l.getPixel(2, 10));
		assertColor(RED, l.getPixel(20, 10));
		assertColor(GREEN, r.getPixel(15, 10));
		assertColor(BLUE, r.getPixel(5, 10));
	}
}
