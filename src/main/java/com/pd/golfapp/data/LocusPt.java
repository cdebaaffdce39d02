/*
 * One locus point with 16-bit x, y, z coordinates.
 */
package com.pd.golfapp.data;

public class LocusPt {
	public short x;
	public short y;
	public short z;
}
