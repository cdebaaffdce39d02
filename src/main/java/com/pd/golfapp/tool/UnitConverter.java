/*
 * Converts measured values into the units chosen in SystemSettings, and packs numbers into and out
 * of byte arrays, with floats stored little-endian and ints big-endian.
 */
package com.pd.golfapp.tool;

import com.pd.golfapp.setting.SystemSettings;
import com.pd.gsapro.R;

public class UnitConverter
{
	/**
	 * Input is in mph, so 100 mph becomes 160.9345 km/h or 44.704 m/s, and any other setting
	 * returns it unchanged.
	 */
	public static float convertSpeed(float speed)
	{
		// default is MPH
		if (SystemSettings.getUnitSpeed() == R.string.unit_kmh)
			speed *= 1.609345;
		if (SystemSettings.getUnitSpeed() == R.string.unit_mps)
			speed *= 0.44704;
		return speed;
	}
	
	/**
	 * Input is in pounds; any setting other than unit_lbs gives kilograms, so 10 lb becomes about
	 * 4.536.
	 */
	public static float convertForce(float force)
	{
		// default is LBS
		if (SystemSettings.getUnitForce() == R.string.unit_lbs)
			return force;
		return (float) (force * 0.45359237);   // convert to kg
	}

	/**
	 * Input is in metres; any setting other than unit_m gives yards, so 100 m becomes about
	 * 109.36.
	 */
	public static float convertDistance(float distance)
	{
		// default is M
		if (SystemSettings.getUnitDistance() == R.string.unit_m)
			return distance;
		return (float) (distance * 1.0936133);  // convert to yd
	}
	
	public static byte[] float2bytes(float f)
	{
		byte[] ret = new byte[4];
		// 1.0f has the bits 0x3F800000 and becomes {0x00, 0x00, 0x80, 0x3F}.
		int i = Float.floatToIntBits(f);
		ret[0] = (byte) ((i & 0x000000FF) >> 0);
		ret[1] = (byte) ((i & 0x0000FF00) >> 8);
		ret[2] = (byte) ((i & 0x00FF0000) >> 16);
		ret[3] = (byte) ((i & 0xFF000000) >> 24);

		return ret;
	}

	public static float byte2float(byte[] b, int offset)
	{
		int l;
		byte[] temp = new byte[4];
		int index = 0;
		for (int i = offset; i < (offset + 4); i++)
			temp[index++] = b[i];

		l = 0;
		index = 0;
		for (long i = 0; i < 32; i += 8) // little-endian
			l |= ((long) (temp[index++] & 0xff)) << i;

		return Float.intBitsToFloat(l);
	}
	
	public static byte[] int2byte(int res) 
	{
		byte[] targets = new byte[4];
		// 0x01020304 becomes {1, 2, 3, 4}, the reverse of the float byte order.
		targets[3] = (byte) (res & 0xFF);
		targets[2] = (byte) ((res >> 8) & 0xFF);
		targets[1] = (byte) ((res >> 16) & 0xFF);
		targets[0] = (byte) ((res >> 24) & 0xFF);
		return targets;
	}
	
	public static int byte2int(byte[] res, int start) 
	{
		return ((res[start + 0] << 24) & 0xFF000000) | 
		       ((res[start + 1] << 16) & 0x00FF0000) |
		       ((res[start + 2] <<  8) & 0x0000FF00) |
			   (res[start + 3] & 0x000000FF);
	}
	
	public static byte[] copyByteArray(byte[] source, int offset, int copyLength)
	{
		byte[] dest = new byte[copyLength];
		System.arraycopy(source, offset, dest, 0, copyLength);
		return dest;
	}
}
