/*
 * Pairs a locus point index with a three-component direction vector.
 */
package com.pd.golfapp.data;

public class LocusDirectionMarker {
	public short markerPointIndex;
	public float[] markerUnitVector; 
}
