/*
 * Turns a card reply into an IdentityCard, and reads the licence file from the folder set by
 * initImagePath. getData decodes ten fixed-width UTF-16LE fields after byte 0, then writes all
 * remaining bytes to photo.wlt.
 */
package com.solsatec.util;

import com.ivsign.android.IDCReader.IdentityCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DataUtil {

	private static final int TEXT_SIZE = 256;

	/** Field widths in bytes of the card's text block, in order. */
	private static final int[] FIELDS = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

	private static String imagePath = "";

	public static void initImagePath(String rootPath) {
		imagePath = rootPath;
	}

	/** The licence data sent to the server: license.dat in the app's folder, or nothing. */
	public static byte[] getTempInput() {
		File file = new File(imagePath, "license.dat");
		try {
			// A missing file and a failed read both give an empty array.
			return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/** The card in a reply whose byte 0 is 1: the text block, then the photo. */
	public static IdentityCard getData(byte[] data, String rootPath, String dnCode) {
		if (data == null || data.length < 1 + TEXT_SIZE) {
			return null;
		}
		String[] text = new String[FIELDS.length];
		// Byte 0 is not inspected; after the loop offset is 257, where the photo starts.
		int offset = 1;
		for (int i = 0; i < FIELDS.length; i++) {
			text[i] = new String(data, offset, FIELDS[i], StandardCharsets.UTF_16LE).trim();
			offset += FIELDS[i];
		}
		IdentityCard card = new IdentityCard();
		card.name = text[0];
		card.sex = text[1];
		card.nation = text[2];
		card.birthDate = text[3];
		card.address = text[4];
		card.idNumber = text[5];
		card.authority = text[6];
		card.validFrom = text[7];
		card.validTo = text[8];
		card.dnCode = dnCode;
		File photo = new File(rootPath, "photo.wlt");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 300-byte reply writes 43 photo bytes, overwriting any earlier photo.wlt.
			out.write(data, offset, data.length - offset);
			card.photoPath = photo.getPath();
		} catch (IOException e) {
			// photoPath then stays null, but the card is still returned.
			e.printStackTrace();
		}
		return card;
	}
}
