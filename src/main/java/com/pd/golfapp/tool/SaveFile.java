/*
 * Writes recorded swing data to binary files that begin with a header holding format, firmware,
 * app and library version bytes, sensor calibration, sample rate and club parameters, all built by
 * getHeader. The public save methods choose the target directory, the club head and whether the
 * native library reshapes the data first. renameTempRawDataFile rewrites files whose names contain
 * "temp" under the current club head with a fresh header. saveBatteryLog dumps stored voltage
 * records to a text file.
 */
package com.pd.golfapp.tool;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.pd.golfapp.bt.BluetoothDataParser;
import com.pd.golfapp.data.ClubHeadEntity;
import com.pd.golfapp.data.VoltageLogHelper;
import com.pd.golfapp.jni.SwingDataParseByNative;
import com.pd.golfapp.setting.SystemSettings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SaveFile {

    public static final boolean SAVE_DEBUG_DATA_TO_FILE = true;

    /**
     * Saves into the app's internal files directory using the club head currently set in
     * SystemSettings.
     */
    public static boolean saveByteArrayFileToData(String filename, byte[] data, Context context, byte[] version, boolean isImpact){
        return saveByteArrayFile(filename, data, context,version, SystemSettings.getClubHead(), false,true,isImpact);
    }

    /**
     * Saves into the SystemSettings directory using the club head currently set.
     */
    public static boolean saveByteArrayFile(String filename, byte[] data, Context context, byte[] version){
        return saveByteArrayFile(filename, data, context,version, SystemSettings.getClubHead(), false,false,true);
    }

    /**
     * Saves profile data under a given club type; the data goes through the native
     * getPGAProfileHeader before it is written.
     */
    public static boolean saveByteArrayFilePGAProfile(String filename, byte[] data, Context context, byte[] version, String force_clubType){
        return saveByteArrayFile(filename, data, context,version, force_clubType, true,false,true);
    }

    /**
     * Writes the header, then the data, to a new file; an existing file is left untouched and the
     * call still returns true. Only the last directory level is created, because mkdir does not
     * make parents.
     */
    private static boolean saveByteArrayFile(String filename, byte[] data, Context context, byte[] version, String clubHead, boolean isPgaProfile, boolean isAppExternalPath, boolean isImpact){
        String path = SystemSettings.getDirectory(context);
        if (isAppExternalPath){
            ContextWrapper cw = new ContextWrapper(context);
            File dst = cw.getFilesDir();
            path = dst.toString();
        }
        File file= null;
        try {
            File dir = new File(path + "");
            if(!dir.exists()){
                dir.mkdir();
            }
            dir = new File(path + "");
            if(!dir.exists()){
                dir.mkdir();
            }
            if (isAppExternalPath && isImpact){
                dir = new File(path + "");
                if(!dir.exists()){
                    dir.mkdir();
                }
                file = new File(path + "" , filename);
            }else {
                file = new File(path + "", filename);
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        if (!file.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // The header is built when the file is written, so it holds the calibration and
                // version values current at that moment.
                byte[] header = getHeader(context, version,clubHead);
                fos.write(header, 0, header.length);
                if (isPgaProfile) {
                    SwingDataParseByNative native_tmp = new SwingDataParseByNative();
                    byte[] swingData = native_tmp.getPGAProfileHeader(data, clubHead);
                    fos.write(swingData, 0, swingData.length);
                }else {
                    fos.write(data, 0, data.length);
                }
                fos.flush();
                fos.close();
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static boolean renameTempRawDataFile(Context context) {
        // Pass one scans the external storage directory; pass two scans the internal files
        // directory. Each matching file is copied to a name with "temp" replaced by the club head
        // and a new header, and the original is deleted. The old header is skipped by the new
        // header's length, which assumes the two are the same size, and getHeader's size depends
        // on which version strings were available. Any exception, including listFiles returning
        // null for an unreadable directory, makes the method return false.
        String path = Environment.getExternalStorageDirectory().toString()+"";
        try {
            File dir1 = new File(path);
            File files[] = dir1.listFiles();
            byte[] version;
            version = new SwingDataParseByNative().getLibraryVersion();
            String clubHead = SystemSettings.getClubHead();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    if (files[i].getName().indexOf("temp") == -1){
                        continue;
                    }
                    String filePathFrom = files[i].getPath();
                    String filePathTo = files[i].getPath();
                    // String.replace changes every "temp" in the full path, directory names
                    // included.
                    filePathTo = filePathTo.replace("temp", clubHead);
                    Log.i("saveFile", "From: " + filePathFrom + "" + filePathTo);
                    FileInputStream fis = new FileInputStream(filePathFrom);
                    FileOutputStream fos = new FileOutputStream(filePathTo);
                    byte[] header = getHeader(context,version,clubHead);
                    fos.write(header);
                    // Bytes after the header are copied one at a time with unbuffered reads.
                    fis.skip(header.length);
                    // Read byte one by one from source file to destination file
                    int temp = fis.read();
                    while (temp != -1) {
                        fos.write(temp);
                        temp = fis.read();
                    }
                    fos.flush();
                    fis.close();
                    fos.close();
                    files[i].delete();
                }
            }
            ContextWrapper cw = new ContextWrapper(context);
            File dst = cw.getFilesDir();
            String pathTemp = dst.toString()+"";
            File dir2 = new File(pathTemp);
            File tempFiles[] = dir2.listFiles();
            for (int i = 0; i < tempFiles.length; i++) {
                if (tempFiles[i].isFile()) {
                    String tempPath = tempFiles[i].getName();
                    SystemSettings.getClubHead();
                    if (tempPath.indexOf("temp") != -1) {
                        String filePathFrom = tempFiles[i].getPath();
                        String filePathTo = tempFiles[i].getPath();
                        filePathTo = filePathTo.replace("temp", clubHead);
                        tempPath = tempPath.replace("temp", clubHead);
                        Log.i("saveFile", "From: " + filePathFrom + "" + filePathTo);
                        FileInputStream fis = new FileInputStream(filePathFrom);
                        FileOutputStream fos = new FileOutputStream(filePathTo);
                        byte[] header = getHeader(context, version, clubHead);
                        fos.write(header);
                        fis.skip(header.length);
                        // Read byte one by one from source file to destination file
                        int temp = fis.read();
                        while (temp != -1) {
                            fos.write(temp);
                            temp = fis.read();
                        }
                        fos.flush();
                        fis.close();
                        fos.close();
                        tempFiles[i].delete();
                    }
                    File fileNormal = new File(pathTemp + "" + tempPath);
                    tempFiles[i] = new File(pathTemp + "" + tempPath);
                    copyFile(fileNormal, tempFiles[i]);
                }
            }
            // After renaming, every file left in the internal files directory is deleted.
            tempFiles = dir2.listFiles();
            for (int i = 0; i < tempFiles.length; i++) {
                if (tempFiles[i].isFile()) {
                    // delete all files
                    tempFiles[i].delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the whole source file from position 0 through file channels; both channels are closed
     * even if the transfer throws, and any I/O error is passed to the caller.
     */
    public static boolean copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return true;
    }

    /**
     * Recreates battery_log.txt under the golf folder of external storage, deleting any previous
     * log, and writes one formatted string per voltage-log row from columns 1 and 2. Returns false
     * on any exception.
     */
    public static boolean saveBatteryLog(Context context){
        try {
            File dir = new File(Environment.getExternalStorageDirectory().toString()+"");
            if(!dir.exists()){
                dir.mkdir();
            }
            File file = new File(Environment.getExternalStorageDirectory().toString()+"/golf/battery_log.txt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            BufferedWriter mBufferedWriter = new BufferedWriter(new FileWriter(file,true));
            VoltageLogHelper mVoltageLogHelper = new VoltageLogHelper(context);
            Cursor mCursor = mVoltageLogHelper.getCursor(context);
            if (mCursor.moveToFirst()) {
                do {
                    String str = String.format("", mCursor.getString(1),mCursor.getString(2));
                    mBufferedWriter.write(str);
                } while(mCursor.moveToNext());
            }
            mCursor.close();
            mVoltageLogHelper.close();
            mBufferedWriter.flush();
            mBufferedWriter.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Header layout: one title byte, the firmware version (4 bytes or none), the app version (5
     * bytes or none), the library version bytes, then 26 four-byte floats. Those are 12
     * calibration values and the sample rate, followed by 13 club values, or 13 zeros when the
     * club head is not in the map. With both version strings present the header is 114 bytes plus
     * the library version's length.
     */
    private static byte[] getHeader(Context context, byte[] version, String clubHead){
        byte[] fileTitle = {(byte)0x87};
        byte[] fwVerInfo = getVersionInfoFwVer();
        byte[] appVerInfo = getVersionInfoAppVer(context);
        int[]  accelerometerOffset_n = BluetoothDataParser.getAccelerometerOffset();
        int[]  accelerometerScale_n = BluetoothDataParser.getAccelerometerScale();
        int[]  gyroOffset_n = BluetoothDataParser.getGyroOffset();
        int[]  gyroScale_n = BluetoothDataParser.getGyroScale();
        ClubHeadEntity clubHeadEntity = ClubHeadEntity.sClubHeadMap.get(clubHead);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(new byte[]{});
            outputStream.write(new byte[]{});
            outputStream.write(fileTitle);
            outputStream.write(fwVerInfo);
            outputStream.write(appVerInfo);
            outputStream.write(version);
            // The calibration integers are stored as floats, offsets then scales, in x, y, z
            // order.
            outputStream.write(floatToByte((float) accelerometerOffset_n[0]));
            outputStream.write(floatToByte((float) accelerometerOffset_n[1]));
            outputStream.write(floatToByte((float) accelerometerOffset_n[2]));
            outputStream.write(floatToByte((float) accelerometerScale_n[0]));
            outputStream.write(floatToByte((float) accelerometerScale_n[1]));
            outputStream.write(floatToByte((float) accelerometerScale_n[2]));
            outputStream.write(floatToByte((float) gyroOffset_n[0]));
            outputStream.write(floatToByte((float) gyroOffset_n[1]));
            outputStream.write(floatToByte((float) gyroOffset_n[2]));
            outputStream.write(floatToByte((float) gyroScale_n[0]));
            outputStream.write(floatToByte((float) gyroScale_n[1]));
            outputStream.write(floatToByte((float) gyroScale_n[2]));
            outputStream.write(floatToByte(SwingDataParseByNative.getSampleRate()));
            if (clubHeadEntity != null) {
                outputStream.write(floatToByte(clubHeadEntity.getLoftAngle()));
                outputStream.write(floatToByte(clubHeadEntity.getLieAngle()));
                // The club length is divided by 100 before it is stored.
                outputStream.write(floatToByte(clubHeadEntity.getLength() / 100.0f));
                outputStream.write(floatToByte(clubHeadEntity.getClubWeight()));
                outputStream.write(floatToByte(clubHeadEntity.getClubHeadMass()));
                outputStream.write(floatToByte(clubHeadEntity.getIdealBallAngle()));
                outputStream.write(floatToByte(clubHeadEntity.getCor()));
                outputStream.write(floatToByte(clubHeadEntity.getDistanceFactor()));
                outputStream.write(floatToByte(clubHeadEntity.getSpeedThreshold()));
                outputStream.write(floatToByte(clubHeadEntity.getCarryThreshold()));
                outputStream.write(floatToByte(clubHeadEntity.getDistanceSlope()));
                outputStream.write(floatToByte(clubHeadEntity.getDistanceSlope2()));
                outputStream.write(floatToByte(clubHeadEntity.getClubType()));
            } else {
                for (int i = 0, j = 13; i < j; i++) {
                    outputStream.write(floatToByte(0.0f));
                }
            }
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    private static byte[] getVersionInfoFwVer(){
        byte[] buf = new byte[]{};
        String tmp = BluetoothDataParser.getDeviceVersion();
        // Only a 4-character firmware version produces bytes; any other length, or null, leaves
        // this field out of the header.
        if (tmp != null && tmp.length()==4) {
            tmp = tmp.substring(0, 2) + "" + tmp.substring(2, 4);
            buf = tmp.getBytes();
        }
        return buf;
    }

    private static byte[] getVersionInfoAppVer(Context context){
        byte[] buf = new byte[]{};
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String tmp = info.versionName.replace(".","");
            tmp = "0" + tmp;
            if (tmp.length() == 5) {
                buf = tmp.getBytes();
            }
        }catch (PackageManager.NameNotFoundException e){
        }
        return buf;
    }

    /**
     * Writes the float's IEEE 754 bits lowest byte first (little-endian): 1.0f, whose bits are
     * 0x3F800000, becomes {0x00,0x00,0x80,0x3F}.
     */
    private static byte[] floatToByte(float val) {
        byte[] buf = new byte[4];
        int len = buf.length;
        int tmp = Float.floatToRawIntBits(val);
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) (tmp & 0xff);
            tmp >>= 8;
        }
        return buf;
    }
}
