/*
 * Packs time-stamp and sensor bytes into 6-byte records, and unpacks such records into LocusPt
 * points holding three signed 16-bit values.
 */
package com.pd.golfapp.tool;

import com.pd.golfapp.data.LocusPt;

public class TrimData
{
	public static final int SOURCE_SAMPLE_SIZE = 4;
	public static final int TRIMMED_DATA_SIZE  = 6;

	public static byte[] trimLocus(byte[] rawData, byte[] timeStamp)
	{
		if ((rawData == null) || (timeStamp == null))
			return null;
		
		// Each 4-byte sample of rawData makes one record, and bytes past the last full sample are
		// dropped; timeStamp is read at the same offsets, taking the first two bytes of each
		// 4-byte step.
		int sample_size = rawData.length / SOURCE_SAMPLE_SIZE;

		byte[] trimData = new byte[sample_size * TRIMMED_DATA_SIZE];
		for (int i = 0; i < sample_size; i++) {
			int trimData_idx = i * TRIMMED_DATA_SIZE;
			int rawData_idx  = i * SOURCE_SAMPLE_SIZE;
			
			// timeStamp
			trimData[trimData_idx + 0] = timeStamp[rawData_idx + 0];
			trimData[trimData_idx + 1] = timeStamp[rawData_idx + 1];

			// rawData
			trimData[trimData_idx + 2] = rawData[rawData_idx + 0];
			trimData[trimData_idx + 3] = rawData[rawData_idx + 1];
			trimData[trimData_idx + 4] = rawData[rawData_idx + 2];
			trimData[trimData_idx + 5] = rawData[rawData_idx + 3];
		}
		
		return trimData;
	}
	
	public static LocusPt[] convertDataToPoints(byte[] origin)
	{
		if (origin == null)
			return null;
		
		// Bytes past the last full 6-byte record are ignored.
		int trimData_size = origin.length / TRIMMED_DATA_SIZE;
		int origin_idx    = 0;
		LocusPt[] points  = null;
		short x, y, z;
		
		if (origin == null)
			return null;

		points = new LocusPt[trimData_size];
		for (int i = 0; i < trimData_size; i++) {
			points[i] = new LocusPt();
			
			// rawData
			z = (short) (((short)(origin[origin_idx + 0] & 0x00FF)) | ((((short)origin[origin_idx + 1]) << 8) & 0xFF00));
			x = (short) (((short)(origin[origin_idx + 2] & 0x00FF)) | ((((short)origin[origin_idx + 3]) << 8) & 0xFF00));
			y = (short) (((short)(origin[origin_idx + 4] & 0x00FF)) | ((((short)origin[origin_idx + 5]) << 8) & 0xFF00));
			points[i].z = z;
			points[i].x = x;
			points[i].y = y;
			
			origin_idx += TRIMMED_DATA_SIZE;
		}
		
		return points;
	}
}
