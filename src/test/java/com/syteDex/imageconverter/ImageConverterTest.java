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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {

	private static String picture() {
		Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	private static void assertIsThePicture(File file) {
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(5, saved.getWidth());
		assertEquals(3, saved.getHeight());
		assertEquals(Color.RED, saved.getPixel(2, 1));
	}

	@Test
	public void pictureIsSavedAsPngInThePicturesFolder() {
		Host.mountStorage(1000);
		Host host = new Host();
		assertTrue(host.exec("ImageConverter", "saveBase64PNG", "[\"" + picture() + "\"]").endsWith("S01 ImageConverter1 sOK"));
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("listra_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.png"));
		assertIsThePicture(saved[0]);
	}

	@Test
	public void pictureForMailIsSavedAndItsPathReturned() {
		Host.mountStorage(1000);
		Host host = new Host();
		String answer = host.exec("ImageConverter", "saveBase64PNGMail", "[\"" + picture() + "\"]");
		File saved = new File(answer.substring(answer.indexOf("S01 ImageConverter1 s") + 21));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
		assertIsThePicture(saved);
	}

	@Test
	public void unknownActionCannotStore() {
		assertTrue(new Host().exec("ImageConverter", "rotate", "[]").endsWith("F09 ImageConverter1 scould not store image"));
	}
}
