package com.pd.golfapp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Display;
import android.view.WindowManager;

public class ImageFlipper {
	public final static int GOLFER_IMAGE_RESOLUTION = 600;
	/**
	 * 指定リソースの画像を左右反転させたビットマップを作成し返す。
	 * ない場合は null を返す
	 * @param context
	 * @param resId   Drawableのリソか
	 * @param scale   拡大率
	 */
	public static Bitmap flip(Context context, int resId, float scale) {
		Bitmap bitmap = null;
        // Read in the original image
        bitmap = decodeImageBaseScreenSize(context, resId);
        if(bitmap == null){
        	return null ;
        }
        // Flip the image left to right  
        Matrix matrix = new Matrix();
        // A negative x scale mirrors the image. createBitmap with a matrix places the transformed
        // bounds at the origin, so no translate is needed.
        matrix.preScale(-1, 1);
        
        if(scale != 1.0)
        	matrix.postScale(scale,scale);
        
        // Create the new bitmap and return it
        Bitmap autoflipimg = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The decoded source is recycled, so only the returned copy is usable.
        bitmap.recycle();

        return autoflipimg;
 	}
	
	/**
	 * 指定リソースの画像を読み込み、拡大したビットマップを返す
	 * 
	 * @param context
	 * @param resId   Drawableのリソース
	 * @param scale   拡大率
	 */
	public static Bitmap scaled(Context context, int resId, float scale) {
		Bitmap bitmap = null;
        // Read in the original image
        bitmap = decodeImageBaseScreenSize(context,resId);
        if(bitmap == null){
        	return null ;
        }

        // 1.0 は 拡大率では無いので、スキップ
        if(scale == 1.0){
        	return bitmap;
        }
        
        Matrix matrix = new Matrix();
        matrix.reset();
		matrix.postScale(scale, scale);
        // Create the new bitmap and return it
        Bitmap scaleimg = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        
		return scaleimg;
	}
	
    /**
     * リソースをBitmapにデコードする
     * 端末の画面幅が 400 未満の時はサンプリング率 2 で読み込む、それ以外は 1
     * @param context
     * @param resId
     */
    public static Bitmap decodeImageBaseScreenSize(Context context, int resId) {
    	if(resId == 0) {
    		return null;
    	}
    	
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Pixel memory of the decoded bitmap may be reclaimed by the system.
        options.inPurgeable = true;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Screens narrower than 400 pixels decode at half width and height, e.g. a 600-pixel image
        // comes out 300 pixels wide.
        if(display.getWidth() < 400 ){
        	options.inSampleSize = 2;
        }

    	return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
    
    /**
     * 指定したパスの画像を読み込む
     * @param context コンテキスト
     * @param path 読み込み対象のパス
     * @param orientation 画像の向き(0で補正無し、1:90度、2:180度、3:270度)
     * @return BitMap 読み込み結果のBitMap
     */
    public static Bitmap decodeImageFromPath(Context context, String path, int orientation)
    {
    	if((path == null) || (path.length() == 0))
    	{
    		return null;
    	}
    	// Bitmap化のオプションを設定
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // Bitmapの展開
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // 向きが指定されて無い場合には補正無しでBitMap自身を返す
        if(orientation == 0 || bitmap == null)
        {
        	return bitmap;
        }
        
        Matrix matrix = new Matrix();
        // Unexpected orientation values map to 0 degrees but still produce a rotated copy.
        matrix.setRotate(rotationToDegree(orientation));
        
        Bitmap squareimg = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return squareimg;
    }
    
    /**
     * 向きの値から角度を返す
     * 想定以外を受け取った場合0を返す(回転しない)
     * @param orientation
     */
    private static int rotationToDegree(int orientation) {
    	int degree = 0;
    	switch (orientation) {
    	case 1:
    		degree = 90;
    		break;
    	case 2:
    		degree = 180;
    		break;
    	case 3:
    		degree = 270;
    		break;
    	}
    	
    	return degree;
    }
}
