/*
 * A MediaStore provider for the tests, plus their image helpers. Each insert adds the row's _data
 * path to a list, and the row id is the path's 1-based position in it. query returns that path in
 * a single _data column, and openFile opens the file it names. jpeg encodes a one-colour bitmap,
 * and addImage writes such a file, sets its EXIF orientation and inserts it. assertColor compares
 * RGB with a tolerance, and readGif returns frames, delays and the loop flag through
 * javax.imageio.
 */
package com.calretro.gif3d.free;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * The platform's media provider as the tests play it: it keeps the inserted rows, answers their
 * _data column and opens their files. Also the tests' image helpers.
 */
public class TestMedia extends ContentProvider {
	/**
	 * Index i holds the path of row id i + 1; rows are never removed, since delete does nothing.
	 */
	private final List<String> paths = new ArrayList<>();

	static void register() {
		// Each call sets up a new provider instance with an empty list; SimpleCameraTest calls it
		// in setUp.
		Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString("_data"));
		// The first insert returns an id of 1, the second 2, and so on.
		return ContentUris.withAppendedId(uri, paths.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
		int id = (int) ContentUris.parseId(uri);
		// An unknown id, including 0, gives an empty cursor rather than an error.
		if (id >= 1 && id <= paths.size()) {
			cursor.addRow(new Object[]{paths.get(id - 1)});
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// There is no range check here: an id outside the list fails with an index exception.
		return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG is lossy, so the pixels read back drift slightly from the colour; assertColor
		// allows for this.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Writes a JPEG of one colour with an EXIF orientation and puts it into MediaStore. */
	static Uri addImage(String name, int width, int height, int color, int orientation) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height, color));
		}
		// The EXIF tag is written into the file after the image bytes are on disk.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	static void assertColor(int expected, int actual) {
		// Checks blue, green and red (shifts 0, 8 and 16) and ignores alpha; each must be within
		// 16. For example 0x28BE3C against 0x30B840 differs by 8, 6 and 4, so it passes.
		for (int shift = 0; shift <= 16; shift += 8) {
			int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
			assertTrue(String.format("expected %06x, got %06x", expected & 0xFFFFFF, actual & 0xFFFFFF), Math.abs(e - a) <= 16);
		}
	}

	/** A GIF as javax.imageio reads it back. */
	static final class Gif {
		final List<BufferedImage> frames = new ArrayList<>();
		final List<Integer> delays = new ArrayList<>();
		boolean loopsForever;
	}

	static Gif readGif(File file) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		Gif gif = new Gif();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			reader.setInput(in);
			// Passing true lets the reader scan the whole stream to count the frames.
			int frames = reader.getNumImages(true);
			for (int i = 0; i < frames; i++) {
				gif.frames.add(reader.read(i));
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				// Each frame must have a GraphicControlExtension; its delayTime is in hundredths
				// of a second.
				IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				gif.delays.add(Integer.parseInt(control.getAttribute("delayTime")));
				NodeList apps = root.getElementsByTagName("ApplicationExtension");
				for (int j = 0; j < apps.getLength(); j++) {
					IIOMetadataNode app = (IIOMetadataNode) apps.item(j);
					byte[] data = (byte[]) app.getUserObject();
					// A NETSCAPE block whose sub-block is 1 followed by a little-endian loop count
					// of 0 means it loops forever; any frame carrying one sets the flag.
					gif.loopsForever |= "NETSCAPE".equals(app.getAttribute("applicationID")) && data[0] == 1 && data[1] == 0 && data[2] == 0;
				}
			}
		}
		return gif;
	}
}
