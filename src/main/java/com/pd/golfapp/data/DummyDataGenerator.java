/*
 * Scans the golf/bin folder on external storage for swing recordings whose names have four
 * underscore-separated parts. It turns each name's date and time parts into a "yyyy-MM-dd
 * HH:mm:ss" stamp and stores the parsed swing in the database. The folder path and the PGA-profile
 * path both read the optional raw-data header first, copying accelerometer offset, gyro offset and
 * club length into public static fields. They then cut that header off and hand the rest to the
 * native parser. The static fields are shared by all callers and are overwritten by every file
 * analyzed, so they only reflect the most recent one.
 */
package com.pd.golfapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.tool.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

public class DummyDataGenerator {
	private static final String TAG = "DummyDataGenerator";
	/**
	 * One native parser instance, shared by the folder import and the PGA-profile import.
	 */
	private static SwingDataParseByNative mLibParser = new SwingDataParseByNative();

	/**
	 * These three statics are filled by analyzeSwingRawDataHeader as x, y, z values and club
	 * length, and reset to zero whenever a header lacks them.
	 */
	public static float[] dummyAccelerometerOffset = new float[3];
	public static float[] dummyGyroOffset = new float[3];
	public static float rawDataHeaderClubLength = 0f;

	// swing binaries from external storage.
	public static void insertDummyIfEmpty(Context context) {
		// golf bin data
		// insert to database.
		DatabaseHelper.init(context);
		// The database is opened once here and closed after the loop, so every insert in the loop
		// uses the same open handle.
		DatabaseHelper dbInstance = DatabaseHelper.getInstance();
		dbInstance.openDatabase();

		File f = new File(Environment.getExternalStorageDirectory().toString()
				+ "/golf/bin/");
		// listFiles returns null when the folder does not exist or is not a directory, and then
		// nothing is inserted.
		File[] files = f.listFiles();
		if (files == null)
			return;
		
		for (int i = 0; i < files.length; i++) {
			// file name: <prefix>_<yyyyMMdd>_<HHmmss>_<club>.bin
			String fileName = files[i].getName();
			String[] tokens = fileName.split("_");
			
			// Names that split into any other number of parts, such as ones with an extra
			// underscore, are skipped without a log.
			if (tokens.length != 4)
				continue;
			else {
				String fileTimeStamp;
				// tokens[2] must start with six digits and tokens[1] with eight; otherwise
				// substring or parseInt throws out of this method. For example, "093015" gives
				// hour 9, minute 30, second 15, formatted as "09:30:15".
				int hour = Integer.parseInt(tokens[2].substring(0, 2));
				int minute = Integer.parseInt(tokens[2].substring(2, 4));
				int second = Integer.parseInt(tokens[2].substring(4, 6));
				int year = Integer.parseInt(tokens[1].substring(0, 4));
				int mon = Integer.parseInt(tokens[1].substring(4, 6));
				int day = Integer.parseInt(tokens[1].substring(6, 8));

				// "%4d" pads the year with spaces, not zeros, while month, day and time parts are
				// zero-padded to two digits.
				fileTimeStamp = String.format("%s %02d:%02d:%02d",
						String.format("%4d-%02d-%02d", year, mon, day), hour,
						minute, second);
				
				insertSwingDataFromAssets(context, dbInstance, files[i].getAbsolutePath(), fileTimeStamp);
			}
		}
		dbInstance.closeDatabase();
	}
	
	/**
	 * Returns the input unchanged when the first ten bytes are not the marker. Otherwise the
	 * unsigned byte at 0x0F is taken as the header length and dropped, so a 1000-byte file with
	 * header length 0x5F (95) yields 905 bytes. The input must be at least ten bytes long for the
	 * marker copy.
	 */
	private static byte[] chopSwingRawDataHeader(byte[] aRawRawData) {
		byte[] rePattern = new byte[] {'P', 'D', '_', 'S', 'E', 'N', '_', 'D', 'A', 'T' };
		byte[] cmpBuffer = new byte[10];
		System.arraycopy(aRawRawData, 0, cmpBuffer, 0, 10);
		
		if (Arrays.equals(rePattern, cmpBuffer)) {
			int ofst = readMultiBytesInt(aRawRawData, 0x0F, 1);
			Log.e(TAG, "header size: " + ofst);
			byte[] rawData = new byte[aRawRawData.length - ofst];
			System.arraycopy(aRawRawData, ofst, rawData, 0, rawData.length);
			return rawData;
		} else {
			return aRawRawData;
		}
	}
	
	/**
	 * Reads header fields from the uncut data, so it must run before chopSwingRawDataHeader. Which
	 * fields exist depends on the header length at 0x0F.
	 */
	private static void analyzeSwingRawDataHeader(byte[] aRawRawData) {
		byte[] rePattern = new byte[] {'P', 'D', '_', 'S', 'E', 'N', '_', 'D', 'A', 'T' };
		byte[] cmpBuffer = new byte[10];
		System.arraycopy(aRawRawData, 0, cmpBuffer, 0, 10);
		
		if (Arrays.equals(rePattern, cmpBuffer)) {
			int ofst = readMultiBytesInt(aRawRawData, 0x0F, 1);
			Log.i(TAG, "raw data header size: " + ofst);
			
			// The accelerometer offsets are three 4-byte floats at 0x1F, 0x23 and 0x27, ending at
			// 0x2A. They are read whenever the marker is present.
			for (int i = 0; i < 3; i++) {
				byte[] dummy = new byte[4];
				dummy[0] = aRawRawData[0x1F + i * 4];
				dummy[1] = aRawRawData[0x20 + i * 4];
				dummy[2] = aRawRawData[0x21 + i * 4];
				dummy[3] = aRawRawData[0x22 + i * 4];
				dummyAccelerometerOffset[i] = byteToFloat(dummy);
			}
			
			// The gyro floats sit at 0x37, 0x3B and 0x3F, and the last byte, 0x42, lies inside the
			// header only when its length is at least 0x43.
			if (ofst >= 0x43) {
				// header also holds the gyro offset.
				for (int i = 0; i < 3; i++) {
					byte[] dummy = new byte[4];
					dummy[0] = aRawRawData[0x37 + i * 4];
					dummy[1] = aRawRawData[0x38 + i * 4];
					dummy[2] = aRawRawData[0x39 + i * 4];
					dummy[3] = aRawRawData[0x3A + i * 4];
					dummyGyroOffset[i] = byteToFloat(dummy);
				}
			} else {
				Arrays.fill(dummyGyroOffset, 0f);
			}
			
			// The club length occupies 0x5B to 0x5E, so the header must be at least 0x5F bytes
			// long.
			if (ofst >= 0x5F) {
				// header also holds the club length.
				byte[] dummy = new byte[4];
				dummy[0] = aRawRawData[0x5B];
				dummy[1] = aRawRawData[0x5C];
				dummy[2] = aRawRawData[0x5D];
				dummy[3] = aRawRawData[0x5E];
				rawDataHeaderClubLength = byteToFloat(dummy);
			} else {
				rawDataHeaderClubLength = 0f;
			}
		} else {
			// Without the marker, all three values are zeroed so that a previous file's offsets do
			// not carry over.
			Arrays.fill(dummyAccelerometerOffset, 0f);
			Arrays.fill(dummyGyroOffset, 0f);
			rawDataHeaderClubLength = 0f;
		}
	}
	
	/**
	 * Builds an unsigned little-endian integer, starting from the highest byte. With a count of 2
	 * and bytes {0x34, 0x12}, merged goes from 0x12 to 0x1234. A count of 1 just returns the byte
	 * as 0 to 255.
	 */
	private static int readMultiBytesInt(byte[] aSrcArray, int aSrcOffset, int aByteCount) {
		int merged = 0;
		
		for (int i = aByteCount - 1; i >=  0; i--) {
			merged = (merged << 8) | (aSrcArray[aSrcOffset + i] & 0xFF);
		}
		
		return merged;
	}

	/**
	 * Reads the first four bytes as a float in the device's native byte order, so header floats
	 * are taken to be stored in that order.
	 */
	public static float byteToFloat(byte[] input) {
		ByteBuffer buffer = ByteBuffer.wrap(input);
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asFloatBuffer().get();
	}

	private static void insertSwingDataFromAssets(Context context, DatabaseHelper dbi, String path, String timestamp) {

		try {
			InputStream inputStream = null;
			inputStream = new FileInputStream(path);

			// The buffer is sized from available() and filled with a single read call.
			byte[] rawData = new byte[inputStream.available()];
			inputStream.read(rawData);
			inputStream.close();

			final String club;
			// The club is the text between the last underscore and ".bin", for example "7I" from a
			// path ending "_7I.bin". It falls back to "Dri" when either marker is missing.
			int extName = path.lastIndexOf(".bin");
			int startName = path.lastIndexOf("_");
			if (extName > 0 && startName > 0)
				club = path.substring(startName + 1, extName);
			else
				club = "Dri";

			// The header is analyzed before it is cut, because chopping removes the bytes the
			// offsets are read from.
			analyzeSwingRawDataHeader(rawData);
			rawData = chopSwingRawDataHeader(rawData);
			ContentValues cv = null;

			// A null result from the native parser means the file is not inserted.
			cv = mLibParser.convertToSwingData(rawData, timestamp, club);

			if (cv != null) {
				dbi.insertSwingData(context, cv, club);
			}


		} catch (IOException e) {
			// A read failure is logged and only this file is skipped; the caller's loop goes on to
			// the next file.
			Log.e(TAG, "file stream cannot be opened", e);
		}
	}
	
	/**
	 * Splits the given path on "_" itself, so underscores elsewhere in the path change the token
	 * count and make it return without inserting. The bytes are supplied by the caller rather than
	 * read here.
	 */
	public static void insertPGAProfile(DatabaseHelper dbInstance, byte[] rawData, String filePath, Map<String, String[]> pgaNames, int pictureId, int genderId) {
		String[] tokens = filePath.split("_");
		
		if (tokens.length != 4)
			return;
		else {
			String fileTimeStamp;
			int hour = Integer.parseInt(tokens[2].substring(0, 2));
			int minute = Integer.parseInt(tokens[2].substring(2, 4));
			int second = Integer.parseInt(tokens[2].substring(4, 6));
			int year = Integer.parseInt(tokens[1].substring(0, 4));
			int mon = Integer.parseInt(tokens[1].substring(4, 6));
			int day = Integer.parseInt(tokens[1].substring(6, 8));
			// The club is the last part without ".bin", for example "7I.bin" becomes "7I".
			String club = tokens[3].replace(".bin", "");

			fileTimeStamp = String.format("%s %02d:%02d:%02d",
					String.format("%4d-%02d-%02d", year, mon, day), hour,
					minute, second);
			
			insertPGAProfileSwingDataFromInputStream(dbInstance, rawData, fileTimeStamp, club, pgaNames, pictureId, genderId);
		}
	}
	
	/**
	 * Follows the same header steps as the folder import. The converter is not given the club, so
	 * the club is added to the result under "clubhead" afterwards. The row goes to "pga_swing",
	 * with the name map, picture id and gender id passed through unchanged.
	 */
	private static void insertPGAProfileSwingDataFromInputStream(DatabaseHelper dbi, byte[] rawData, String timestamp, String clubhead, Map<String, String[]> pgaNames, int pictureId, int genderId) {

		analyzeSwingRawDataHeader(rawData);		
		rawData = chopSwingRawDataHeader(rawData);
		ContentValues cv = null;
		cv = mLibParser.convertToPGAProfileData(rawData, timestamp);

		if (cv != null) {
			cv.put("clubhead", clubhead);
			dbi.insertPGAProfileSwingData("pga_swing", cv, pgaNames, pictureId, genderId);
		}
	}

}
