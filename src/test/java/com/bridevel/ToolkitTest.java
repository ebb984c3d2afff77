/*
 * Checks the Toolkit helpers against Robolectric's external storage: where the data root and the
 * speech resources resolve, the debug log file, the digits taken from a hex id, MD5, bitmap
 * scaling and file deletion.
 */
package com.bridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.bridevel.common.Toolkit;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The Toolkit helpers. */
public class ToolkitTest extends NaviTest {

	@Test
	public void theDataRootIsTheCardThatHoldsLxz() {
		String card = Environment.getExternalStorageDirectory().getPath();
		assertEquals(card, Toolkit.getSDCardPath());
		assertEquals(card + "/lxz/sound/", Toolkit.getTTSResPath());
	}

	@Test
	public void aCardWithoutLxzFallsBackToItsSdcardSiblingElseToNothing() throws Exception {
		File root = Files.createTempDirectory("cards").toFile();
		// External storage points at an empty sdcard0, and lxz sits only in its sibling sdcard, so
		// the root falls back to that sibling; once the empty lxz directory is deleted, neither
		// holds it, the root is null and the resource path is the empty string.
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "sdcard0").toPath());
		File data = new File(root, "sdcard/lxz");
		data.mkdirs();
		assertEquals(new File(root, "sdcard").getPath(), Toolkit.getSDCardPath());
		data.delete();
		assertNull(Toolkit.getSDCardPath());
		assertEquals("", Toolkit.getTTSResPath());
	}

	@Test
	public void theDebugFileLogsIntoTheCard() throws Exception {
		Toolkit.createDebugFile("navidebug");
		Toolkit.debug("first");
		Toolkit.debug("second");
		Toolkit.closeDebugWriter();
		File file = new File(Toolkit.getSDCardPath(), "navidebug/navidebug.txt");
		// Each debug call adds one line ending in a newline, and the writer is closed before the
		// file is read.
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aCidGivesItsVolumeIdDigits() {
		assertEquals("17391456789ab9", Toolkit.HexString2Bytes("0123456789abcdef0123456789abcdef"));
		assertEquals("1739145", Toolkit.HexString2Bytes("0123456789abcdef012345"));
	}

	@Test
	public void md5ZoomAndDelete() throws Exception {
		// The bytes are read as an unsigned number, and %032x pads with leading zeros to the 32
		// hex digits of a 16-byte digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				String.format("%032x", new BigInteger(1, Toolkit.encrypt("abc".getBytes("UTF-8")))));
		// A 200x100 bitmap becomes 100x100, so width and height are scaled separately rather than
		// keeping the aspect ratio.
		Bitmap zoomed = Toolkit.zoomImage(Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565), 100, 100);
		assertEquals(100, zoomed.getWidth());
		assertEquals(100, zoomed.getHeight());
		File file = File.createTempFile("navi", ".txt");
		// A directory path returns false, while a regular file is deleted and returns true.
		assertFalse(Toolkit.deleteFile(file.getParent()));
		assertTrue(Toolkit.deleteFile(file.getPath()));
		assertFalse(file.exists());
	}
}
