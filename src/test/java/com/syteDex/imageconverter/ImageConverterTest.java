/*
 * Encodes a 5×3 red PNG as Base64 and sends it through the ImageConverter plugin's save actions.
 * The test then decodes the file written to the public Pictures folder and checks its size and a
 * pixel. NATIVE graphics mode makes Bitmap compression and decoding produce real pixels.
 */
package com.syteDex.imageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import com.syteDex.gff.Lindenstrasse.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageConverterTest {

	private static String picture() {
		Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP keeps line breaks out of the JSON string the tests build by concatenation.
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	private static void assertIsThePicture(File file) throws IOException {
		byte[] png = Files.readAllBytes(file.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(5, saved.getWidth());
		assertEquals(3, saved.getHeight());
		// (2, 1) is the centre pixel of the 5×3 bitmap.
		assertEquals(Color.RED, saved.getPixel(2, 1));
	}

	@Test
	public void pictureIsSavedAsPngInThePicturesFolder() throws IOException {
		Host.mountStorage(1000);
		Host host = new Host();
		assertTrue(host.exec("ImageConverter", "saveBase64PNG", "[\"" + picture() + "\"]").endsWith("S01 ImageConverter1 sOK"));
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// Storage is freshly mounted, so the saved picture is the only file in the folder.
		assertEquals(1, saved.length);
		// The name must be listra_ followed by six numeric fields, one of four digits, and .png.
		assertTrue(saved[0].getName(), saved[0].getName().matches("listra_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.png"));
		assertIsThePicture(saved[0]);
		// A payload that is not a PNG cannot be stored; it is the second call, so ImageConverter2.
		assertTrue(host.exec("ImageConverter", "saveBase64PNG", "[\"AAAA\"]").endsWith("F09 ImageConverter2 scould not store image"));
	}

	@Test
	public void pictureForMailIsSavedAndItsPathReturned() throws IOException {
		Host.mountStorage(1000);
		Host host = new Host();
		String answer = host.exec("ImageConverter", "saveBase64PNGMail", "[\"" + picture() + "\"]");
		// 21 is the length of the prefix "S01 ImageConverter1 s"; the path follows it.
		File saved = new File(answer.substring(answer.indexOf("S01 ImageConverter1 s") + 21));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
		assertIsThePicture(saved);
	}

	@Test
	public void unknownActionCannotStore() {
		// An unknown action gets the same failure text as a failed store.
		assertTrue(new Host().exec("ImageConverter", "rotate", "[]").endsWith("F09 ImageConverter1 scould not store image"));
	}
}
