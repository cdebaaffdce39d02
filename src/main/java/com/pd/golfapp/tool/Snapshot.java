/*
 * Saves a drawing of a view as a numbered JPEG in the Download folder on external storage, then
 * opens ShareActivity on it, or shows a warning dialog when the save fails. share() takes the next
 * file index from SystemSettings, capture() renders the view into a bitmap, and saveBitmapToFile()
 * writes the file and returns one of the result codes below. share() checks ShareActivity's
 * showing flag on entry and sets it on success, so a second call while the share screen is up does
 * nothing.
 */
package com.pd.golfapp.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.pd.golfapp.MainActivity;
import com.pd.golfapp.ShareActivity;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.view.ConfirmDialog;
import com.pd.gsapro.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Snapshot
{
	private static final String TAG = "Snapshot";
	private static final boolean SAVE_EXTERNAL_MEM = true;
	/**
	 * Result codes of saveBitmapToFile(); SDCARD_FULL also stands for any failure while opening,
	 * writing, closing or changing the mode of the file.
	 */
	private static final int SDCARD_SAVE_SUCCESS   = 10;
	private static final int SDCARD_NOFOUND        = 1;
	private static final int SDCARD_FULL           = 2;
	
	public static void share(Context context, View v, int rotation)
	{
		if (ShareActivity.isShowingShareScreen() == true) return;
		
		// file path and name
		int fileIndex         = SystemSettings.getShareFileIndex();
		// Zero-padded to four digits, so index 7 gives screenshot0007.jpg.
		String strFileIndex   = String.format("%04d", fileIndex);
		int updateFileIndex   = fileIndex + 1;
		// The stored index moves on before the capture, so a failed save still uses up a number;
		// after 9999 it wraps to 0.
		if (updateFileIndex >= 10000) updateFileIndex = 0;
		SystemSettings.setShareFileIndex(updateFileIndex);
		String dataPath       = Environment.getExternalStorageDirectory().toString() + "/Download";
		String filePath       = dataPath + "/" + "screenshot" + strFileIndex + ".jpg";
		
		// goto ShareActivity
		int save_result = capture(v, filePath);
		if (save_result == SDCARD_SAVE_SUCCESS) {
			ShareActivity.setIsShowingShareScreen(true);
			MainActivity.setIsTopPanelReceiverCanUnregister(false);
			Intent intent = new Intent(context, ShareActivity.class);
			intent.putExtra("extra_screen_shot_path", filePath);
			intent.putExtra("extra_screen_rotation", rotation);
			context.startActivity(intent);
		}
		else {
			// Only the full-card code gets its own message; SDCARD_NOFOUND, returned when storage
			// is not mounted, gets the insert-card message.
			if (save_result == SDCARD_FULL) {
				ConfirmDialog dialog = new ConfirmDialog(context, R.layout.help_dialog, null);
				dialog.show();
				dialog.setMsg(context.getResources().getString(R.string.share_waring_full_sdcard));
			}
			else {
				ConfirmDialog dialog = new ConfirmDialog(context, R.layout.help_dialog, null);
				dialog.show();
				dialog.setMsg(context.getResources().getString(R.string.share_waring_insert_sdcard));
			}
		}
	}
	
	private static int capture(View v, String filePath)
	{
		// The bitmap takes the view's current size, so the view must already be laid out; a zero
		// width or height makes createBitmap throw.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888); // 透明背景
		Canvas canvas = new Canvas(bm);
		v.draw(canvas);

		int save_result = saveBitmapToFile(bm, filePath);
		// The pixels are released once the file is written, whatever the result.
		bm.recycle();
		
		return save_result;
	}
	
	private static int saveBitmapToFile(Bitmap bitmap, String filePath)
	{
		String sdcardState = Environment.getExternalStorageState();
		if ((sdcardState != null) && Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			File file = new File(filePath);
			// any failure while writing is reported as a full card
			int save_result = SDCARD_FULL;
			
			try {
				OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
				// Quality is 90 of 100; a false return from compress becomes SDCARD_FULL after the
				// stream is closed.
				boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				int close_result;
				try {
					outStream.flush();
					outStream.close();
					close_result = compressed ? SDCARD_SAVE_SUCCESS : SDCARD_FULL;
				} catch (IOException e) {
					e.printStackTrace();
					close_result = SDCARD_FULL;
					try {
						outStream.close();
					} catch (IOException e2) {
						// already reported as a full card
					}
				}

				if (close_result == SDCARD_SAVE_SUCCESS) {
					try {
						// Reached only after a successful write; if the shell command cannot be
						// started, the result stays SDCARD_FULL.
						Runtime.getRuntime().exec("chmod 755 " + filePath);
						save_result = SDCARD_SAVE_SUCCESS;
					} catch (IOException e) {
						// keep SDCARD_FULL
					}
				} else {
					save_result = close_result;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			return save_result;
		}
		
		return SDCARD_NOFOUND;
	}
	
	public static Intent getShareIntent(Context context, String filePath)
	{
		Uri fileUri;
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    File file = new File(filePath);
		    fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		} else {
		    fileUri = Uri.parse("file://" + filePath);
		}
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		
		return intent;
	}
	
	public static void deleteFile(String filePath)
	{
		File file = new File(filePath);
		file.delete();
	}
}
