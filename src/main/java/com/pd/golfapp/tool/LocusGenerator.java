/*
 * Renders swing loci as 2D paths on a transparent bitmap. createBitmapForLocus sizes the bitmap
 * from a shared scale factor and an aspect ratio. getLocusBitmap clears it and calls drawLocus for
 * the best swing first and the current swing second, so the current swing is painted on top.
 * drawLocus projects points (x against y for the front view, z against y for the side view) and
 * strokes those before a cut-off index translucently and the rest in full color, then draws
 * direction arrows. Set the scale factor before creating and drawing.
 */
package com.pd.golfapp.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.pd.golfapp.data.LocusDirectionMarker;
import com.pd.golfapp.data.LocusPt;
import com.pd.golfapp.setting.SystemSettings;

public class LocusGenerator {
	/**
	 * These offsets, in locus units, are added to the first point to place the path relative to
	 * the canvas center. The _F set replaces this set when SystemSettings reports female golf.
	 */
	public static final int CLUBHEAD_FRONT_HORIZONTAL_OFFSET = 0;
	public static final int CLUBHEAD_FRONT_VERTICAL_OFFSET = 220;
	public static final int CLUBHEAD_FRONT_HORIZONTAL_OFFSET_F = -16;
	public static final int CLUBHEAD_FRONT_VERTICAL_OFFSET_F = 225;
	public static final int CLUBHEAD_SIDE_HORIZONTAL_OFFSET = 120;
	public static final int CLUBHEAD_SIDE_VERTICAL_OFFSET = 190;
	public static final int CLUBHEAD_SIDE_HORIZONTAL_OFFSET_F = 130;
	public static final int CLUBHEAD_SIDE_VERTICAL_OFFSET_F = 205;
	
	private static final float LOCUS_SCALER = 0.8f;
	private static final float BMP_SCALER = 0.8411f;
	private static final int STROKE_WIDTH = 3;
	private static final int ARROW_STROKE_WIDTH = 5;
	private static final int LOCUS_ARROW_RESOLUTION = 15;

	public final static int BITMAP_RESOLUTION = 480;
	/**
	 * This value is shared by all calls and multiplies the bitmap size, the point spacing and the
	 * arrow size.
	 */
	private static float sBitmapResolutionScaleFactor = 1.0f;
								
	public static void setBitmapResolutionScaleFactor(float scale) {
		sBitmapResolutionScaleFactor = scale;
	}
	
	public static Bitmap createBitmapForLocus(float fRatio) {
		int bmpsize = (int) (BITMAP_RESOLUTION*sBitmapResolutionScaleFactor);
		
		// If the ratio is wider than 0.8411, the height is the full size and the width follows the
		// ratio. Otherwise the width is 0.8411 of the size and the height grows. At scale 1, ratio
		// 1.0 gives 480x480 and ratio 0.5 gives 403x807.
		if(fRatio > BMP_SCALER) {
			return Bitmap.createBitmap((int) (fRatio*bmpsize), bmpsize,
				Bitmap.Config.ARGB_4444);
		}
		return Bitmap.createBitmap((int) (bmpsize*BMP_SCALER), (int) (1.0f/fRatio*BMP_SCALER*bmpsize), 
				Bitmap.Config.ARGB_4444);
	}
	
	public static void getLocusBitmap(Bitmap bitmap, LocusPt[] pts, LocusPt[] ptsbest,
			boolean bFront, int nSteadyPt, float fOfst, float fOfstBest, int bIsLeft, 
			LocusDirectionMarker[] locusDirectionMarker, LocusDirectionMarker[] locusDirectionMarkerBest,
			float fCPer, float fBPer) {
		if(bitmap == null) {
			return;
		}
		
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if(ptsbest != null) {
			drawLocus(canvas, ptsbest, bFront, SystemSettings.getColorBest(), SystemSettings.getTransparencyBest(), 
					nSteadyPt, fOfstBest, bIsLeft, locusDirectionMarkerBest, fBPer);
		}
		if(pts != null) {
			drawLocus(canvas, pts, bFront, SystemSettings.getColorCurrent(), SystemSettings.getTransparencyCurrent(), 
					nSteadyPt, fOfst, bIsLeft, locusDirectionMarker, fCPer);
		}
		
		return;
	}
	
	private static void drawArrow(Paint paint, Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);

		float[] linePoints = new float[8];
		// The arrow is an L shape: two equal strokes from the bitmap's corner along +x and +y.
		// drawLocus rotates it about that corner.
		float arrowlength = LOCUS_ARROW_RESOLUTION * sBitmapResolutionScaleFactor;
		// 矢印●頂点 X方向ベクトル
		linePoints[0] = 0;
		linePoints[1] = 0;
		linePoints[2] = 0 + arrowlength;
		linePoints[3] = 0;
		// 矢印●頂点 Y方向ベクトル
		linePoints[4] = 0;
		linePoints[5] = 0;
		linePoints[6] = 0;
		linePoints[7] = 0 + arrowlength;
		
		canvas.drawLines(linePoints, paint);
	}
	
	private static void drawLocus(Canvas canvas, LocusPt[] pts, boolean bFront, int nColor, int nTransparency,
			int nSteadyPt, float fOfst, int bIsLeft, LocusDirectionMarker[] locusDirectionMarker, float fPer) {
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);

		int i;
		Path linePath_b = new Path();
		Path linePath_a = new Path();
		float lastX = 0, lastY = 0;
		float fIntOfsY = 0, fIntOfsX = 0;

		// A value of -1, or a count past the array end, both mean all points are drawn.
		if(nSteadyPt == -1) {
			nSteadyPt = pts.length;
		}
		else if(nSteadyPt > pts.length) {
			nSteadyPt = pts.length;
		}
		
		// fPer is truncated before scaling. For example, fPer 50.7 and fOfst 0.4 give (int)(50 *
		// 0.4) = 20, so points 0 to 19 use the translucent color.
		int nPtNum = (int) (((int) fPer)*fOfst);
		int nOpacityPercent = (100-nTransparency);
		double dOpacity = ((double)nOpacityPercent) / 100.0d;
		// nTransparency 30 gives opacity 0.7 and alpha 178. This alpha replaces nColor's own alpha
		// only for the translucent part; visibleColor keeps nColor unchanged.
		int nAlpha = (int) (dOpacity*255.0d);
		
		/**
		 * Format (nAlpha)
		 *   00 00 00 00
		 *   FF FF FF
		 */
		int invisibleColor = (nColor & 0xFFFFFF);
		invisibleColor |= (nAlpha<<24);
		int visibleColor = nColor;
		Path drawPath = linePath_b;
		paint.setColor(invisibleColor);
		
		// ゴルフアプリでのオフセット
		if (SystemSettings.getIsFemaleGolf()) {
			float fFemaleXOfs = 0.0f;
			float fFemaleXOfstemp = 0.0f;
			fFemaleXOfstemp = (bFront == true) ?  CLUBHEAD_FRONT_HORIZONTAL_OFFSET_F : CLUBHEAD_SIDE_HORIZONTAL_OFFSET_F;

			// pts must hold at least one point. In the side view, the first point's z is folded
			// into the offset, with its sign flipped when bIsLeft is 1. This cancels that point's
			// z in the projection, so it lands at the fixed offset.
			fFemaleXOfs = (bFront == true) ?  0.0f : ((bIsLeft == 1) ?  -pts[0].z : (int) pts[0].z);
			fIntOfsX = (bIsLeft == 1) ? -fFemaleXOfstemp : fFemaleXOfstemp;
			fIntOfsX = fFemaleXOfs + fIntOfsX;
			fIntOfsY = (bFront == true) ? CLUBHEAD_FRONT_VERTICAL_OFFSET_F : CLUBHEAD_SIDE_VERTICAL_OFFSET_F;
			fIntOfsY += pts[0].y;
			
		} else {
			float fXOfs = 0.0f;
			float fXOfstemp = 0.0f;
			fXOfstemp = (bFront == true) ? 0.0f : CLUBHEAD_SIDE_HORIZONTAL_OFFSET;
			
			fXOfs = (bFront == true) ? 0.0f : ((bIsLeft == 1) ?  -pts[0].z : (int) pts[0].z);
			fIntOfsX = ((bIsLeft == 1) ? -fXOfstemp : fXOfstemp) + fXOfs;
			fIntOfsY = (bFront == true) ? CLUBHEAD_FRONT_VERTICAL_OFFSET : CLUBHEAD_SIDE_VERTICAL_OFFSET;
			// Adding pts[0].y places the first point a fixed distance below center. For the
			// non-female front view at scale 1, cpy = cenY + 220 * 0.8 = cenY + 176.
			fIntOfsY += pts[0].y;
			
		}
		
		int cenX, cenY;
		cenX = canvas.getWidth()/2;
		cenY = canvas.getHeight()/2;

		for(i = 0; i < nSteadyPt; i++) {
			float cpx, cpy;

			if(bFront == true) {
				cpx = cenX + (fIntOfsX - ((int) pts[i].x))*LOCUS_SCALER*sBitmapResolutionScaleFactor;
			}
			else {
				if(bIsLeft == 0) {
					cpx = cenX + (fIntOfsX - ((int) pts[i].z))*LOCUS_SCALER*sBitmapResolutionScaleFactor;
				}
				else {
					// The left-handed side view adds z instead of subtracting it, which mirrors
					// the path horizontally.
					cpx = cenX + (fIntOfsX + pts[i].z)*LOCUS_SCALER*sBitmapResolutionScaleFactor;
				}
			}
			cpy = cenY + (fIntOfsY - pts[i].y)*LOCUS_SCALER*sBitmapResolutionScaleFactor;
			if(i < nPtNum) {
				if(i == 0) {
					drawPath.moveTo(cpx, cpy);
				}
				else {
					drawPath.lineTo(cpx, cpy);
				}
				lastX = cpx;
				lastY = cpy;
			}
			else if(i == nPtNum){
				// At the cut-off, the opaque path starts from the last translucent point so the
				// two parts join. If no translucent point was recorded (lastX and lastY still 0),
				// it starts at this point instead.
				if(lastX != 0 || lastY != 0) {
					drawPath = linePath_a;
					drawPath.moveTo(lastX, lastY);
					drawPath.lineTo(cpx, cpy);
				}
				else {
					drawPath = linePath_a;
					drawPath.moveTo(cpx, cpy);
				}
				
			}
			else {
				linePath_a.lineTo(cpx, cpy);
			}
			
			
		}
		canvas.drawPath(linePath_b, paint);
		paint.setColor(visibleColor);
		canvas.drawPath(linePath_a, paint);

		// ************************************************************************************************
		// 振り抜き方向列べクトルの描画
		if(locusDirectionMarker!=null) {
			paint = new Paint();
		
			paint.setAntiAlias(true);
		
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(ARROW_STROKE_WIDTH);

			int nMarkerIndex;
			short sPtNo;
			int nArrowResolution = (int) (LOCUS_ARROW_RESOLUTION * sBitmapResolutionScaleFactor);

			// Locusの矢印６つ分描画
			for(nMarkerIndex=0; nMarkerIndex<6; nMarkerIndex++) {
				float cpx, cpy;

				// The loop reads six entries, so the marker array needs at least six.
				sPtNo = locusDirectionMarker[nMarkerIndex].markerPointIndex;
				// A marker at or beyond nSteadyPt returns from the method, so later markers are not
				// drawn either.
				if(sPtNo >= nSteadyPt) {
					return;
				}
				
				if(bFront == true) {
					cpx = cenX + (fIntOfsX - ((int) pts[sPtNo].x))*LOCUS_SCALER*sBitmapResolutionScaleFactor;
				}
				else {
					if(bIsLeft == 0) {
						cpx = cenX + (fIntOfsX - ((int) pts[sPtNo].z))*LOCUS_SCALER*sBitmapResolutionScaleFactor;
					}
					else {
						cpx = cenX + (fIntOfsX + pts[sPtNo].z)*LOCUS_SCALER*sBitmapResolutionScaleFactor;
					}
				}
				
				cpy = cenY + (fIntOfsY - pts[sPtNo].y)*LOCUS_SCALER*sBitmapResolutionScaleFactor;
				
				// Arrows before the cut-off take the translucent color, matching the path segment
				// they sit on.
				paint.setColor((sPtNo < nPtNum) ? invisibleColor : nColor);
				Bitmap arrowbitmap = Bitmap.createBitmap(nArrowResolution, nArrowResolution, Bitmap.Config.ARGB_4444);
				drawArrow(paint, arrowbitmap);

		        double vecX = 0.0;
		        // The front view uses component 1 and the side view uses component 0, negated for
		        // left-handed like the path. Component 2 is the vertical, and atan2 gives the
		        // angle in degrees, truncated to int.
		        vecX = locusDirectionMarker[nMarkerIndex].markerUnitVector[(bFront == true) ? 1 : 0];
		        if (bIsLeft == 1 && bFront != true) {
		        	vecX *= -1;
		        }
		        double vecY = locusDirectionMarker[nMarkerIndex].markerUnitVector[2];
		        int degree = (int) (Math.atan2(vecX, vecY) * 180 / Math.PI) + 45;
				Matrix matrix = new Matrix();
		        matrix.postRotate(degree, 0, 0);
				// Translating after rotating keeps the rotation about the L's corner, which then
				// sits on the marker point.
				matrix.postTranslate(cpx, cpy);
				canvas.drawBitmap(arrowbitmap, matrix, null);

				// Each marker gets its own arrow bitmap, which is freed once drawn.
				arrowbitmap.recycle();
			}
	        
		}
		// ************************************************************************************************
		
		return;
	}
}
