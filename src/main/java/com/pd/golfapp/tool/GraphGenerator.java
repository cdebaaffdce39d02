/*
 * Plots a float series as a yellow 2-pixel polyline into a caller-supplied bitmap. getGraphBitmap
 * clears the bitmap to transparent and passes its canvas to drawGraph. drawGraph maps values
 * between fMin and fMax onto the given height, puts index 0 at the right edge with later samples
 * toward the left, and adds a zero line when the range spans zero. Width and height are taken from
 * the arguments, not from the bitmap, so they should match the bitmap made by
 * createBitmapForGraph.
 */
package com.pd.golfapp.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

public class GraphGenerator {
	public static Bitmap createBitmapForGraph(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	}

	public static void getGraphBitmap(int bmpWidth, int bmpHeight,
			Bitmap bitmap, float[] data, int num, float fMax, float fMin) {
		
		if(bitmap == null) {
			return;
		}
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		drawGraph(bmpWidth, bmpHeight, canvas, data, num, fMax, fMin);
		
		return;
	}

	private static void drawGraph(int bmpWidth, int bmpHeight,
			Canvas canvas, float[] data, int num, float fMax, float fMin) {
		Paint paint = new Paint();
		int nYOffCorrect = 0;
		int nYAxis = 0;
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.YELLOW);
		// When the range starts at 0, a value of 0 maps to y = bmpHeight, one row past the bitmap.
		// Subtracting 1 pulls it onto the last row.
		if(fMin == 0 && fMax > 1) {
			nYOffCorrect = 1;
		}

		Path linePath = new Path();
		
		if(data != null) {
			float x, y1, y2;
		
			int actualNum = num;
			int boundedNum = data.length;
			int offset = 0;
			int step = 1;
			if(actualNum > boundedNum) {
				actualNum = boundedNum;
			}
			// This is integer division, so 1000 samples on a 300-pixel width give step 3: one x
			// position per three samples.
			step = Math.max(1, (int) Math.floor(actualNum/bmpWidth));
			
			if(actualNum == 1) {
				//１データのみの場合、線を引くことができないので、その値の位置に横線を引く
				if(fMax == 0) {
					y1 = 0.0f;
				}
				else {
					y1 = (bmpHeight*(fMax - data[offset]))/(fMax - fMin) - nYOffCorrect;
				}
				linePath.moveTo(0.0f, y1);
				linePath.lineTo(bmpWidth, y1);
			}
			else if(actualNum > 1) {
				for(int i = 0; i < actualNum; i += step) {
					// The arithmetic is integer: with 5 samples and width 100, i = 0 lands at x =
					// 100 and i = 4 at x = 0.
					x = ((actualNum - i - 1)*bmpWidth)/(actualNum - 1);
					y1 = 0.0f;
					y2 = 0.0f;
					// For a full bucket, a vertical stroke from its lowest to its highest value is
					// drawn at one x. The last, partial bucket falls back to a single point.
					if(step > 1 && i+step < actualNum) {
						float fSubMin = Float.MAX_VALUE;
						float fSubMax = -Float.MAX_VALUE;
						for(int j = 0; j < step; j++) {
							fSubMin = Math.min(data[i+j], fSubMin);
							fSubMax = Math.max(data[i+j], fSubMax);
						}
						if(fMax == 0) {
							y1 = 0.0f;
						}
						else {
							y1 = (bmpHeight*(fMax - fSubMin))/(fMax - fMin) - nYOffCorrect;
						}
						if(i == 0) {
							linePath.moveTo(x, y1);
						}
						else {
							linePath.lineTo(x, y1);
						}
						if(fMax == 0) {
							y2 = 0.0f;
						}
						else {
							y2 = (bmpHeight*(fMax - fSubMax))/(fMax - fMin) - nYOffCorrect;
						}
						linePath.lineTo(x, y2);
					}
					else {
						if(fMax == 0) {
							y1 = 0.0f;
						}
						else {
							y1 = (bmpHeight*(fMax - data[i]))/(fMax - fMin) - nYOffCorrect;
						}
						if(i == 0) {
							linePath.moveTo(x, y1);
						}
						else {
							linePath.lineTo(x, y1);
						}
					}
				}
			}
		}
		if(fMax*fMin < 0) {
			// This is the row of value 0. For height 100, fMax 10 and fMin -10, it is 100*10/20 =
			// 50.
			nYAxis = (int) ((bmpHeight*fMax)/(fMax - fMin));
			linePath.moveTo(0, nYAxis);
			linePath.lineTo(bmpWidth, nYAxis);
		}
		canvas.drawPath(linePath, paint);
		
		return;
	}
}
