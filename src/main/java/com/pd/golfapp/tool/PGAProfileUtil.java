/*
 * Imports a bundled zip of golfer swing profiles into the database, and holds small zip, XML and
 * byte helpers for that. doInsertPGAProfile copies the asset zip into private storage, lists its
 * entries, and parses the first readable XML entry with parser into a PGAProfileInfo. It then
 * compares that version with the one in SystemSettings and, when a reload is due, rebuilds the
 * profile tables from the picture and swing-data entries that each PGAProfileData names. getKey
 * and convertByte form a separate helper pair: a device-derived digest and a repeating XOR over a
 * byte array.
 */
package com.pd.golfapp.tool;

import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;

import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.data.DummyDataGenerator;
import com.pd.golfapp.setting.SystemSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PGAProfileUtil {
    private static final String TEXT_RANDOM = "";
    private static final String GOLF_FILE = "";
    /**
     * Element names recognised by parser; matching uses equals, so it is exact and case-sensitive.
     */
    private static final String TAG_PACKAGE = "Package";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_DESC = "Desc";
    private static final String TAG_GOLFER = "Golfer";
    private static final String TAG_FILE = "File";
    private static final String TAG_THUMBNAIL = "Thumbnail";
    private static final String TAG_PICTURE = "Picture";
    private static final String TAG_GENDER = "Gender";

    /**
     * Slots of the two-element arrays stored in PGAProfileData.mName: the Golfer text goes in slot
     * 0 and the Desc text in slot 1.
     */
    public static final int PROFILE_INFO_NAME_INDEX = 0;
    public static final int PROFILE_INFO_DESC_INDEX = 1;

    /**
     * Result of parser: the Version text of the document plus one PGAProfileData for each closed
     * Package element, in document order.
     */
    public static class PGAProfileInfo {
        public String mVersion = "";
        public ArrayList<PGAProfileData> mProfileData = new ArrayList<>();

        PGAProfileInfo(){}

        /**
         * Overwrites the version with ver and appends data, so the last call sets the version that
         * is kept.
         */
        public void add(String ver, PGAProfileData data){
            mVersion = ver;
            mProfileData.add(data);
        }

        @Override
        public String toString() {
            return "Version: "+mVersion+"\n"+
                    mProfileData.toString();
        }
    }

    /**
     * One golfer profile from a Package element; every field starts empty and is filled only by
     * the tags parser meets inside that Package.
     */
    public static class PGAProfileData {
        /**
         * Keyed by the first attribute value of a Golfer or Desc tag; each value is a {name, desc}
         * pair, and a slot never given text stays null.
         */
        public Map<String, String[]> mName = new HashMap<>();
        public String mThumbnail = "";
        public String mPicture = "";
        public String mGender = "";
        /**
         * Zip entry names of this golfer's swing recordings, taken in order from File tags;
         * doInsertPGAProfile reads each one from the zip.
         */
        public ArrayList<String> mSwingDataFile = new ArrayList<>();

        PGAProfileData(){}

        /**
         * Appends every name of list, in order, after the names already held; folder is not used.
         */
        public void add(String folder, ArrayList<String> list){
            int size = list.size();
            for(int i=0;i<size;i++){
                mSwingDataFile.add(list.get(i));
            }
        }

        /**
         * Renders each entry as " key:K value:name , desc"; an unfilled slot prints as null.
         */
        private static String mapToString(Map<String, String[]> mMap) {
            String str = "";
            for(Map.Entry<String,String[]> entry:mMap.entrySet()){
                str += " key:"+entry.getKey();
                str += " value:"+entry.getValue()[PROFILE_INFO_NAME_INDEX]+" , "+entry.getValue()[PROFILE_INFO_DESC_INDEX];
            }
            return str;
        }

        @Override
        public String toString() {
            // Scalar fields go one per line, then one "file:" line per swing entry.
            String str = "mName:"+mapToString(mName)+"\n"+
                    "mThumbnail:"+mThumbnail+"\n"+
                    "mPicture:"+mPicture+"\n"+
                    "mGender:"+mGender+"\n";
            for(int i=0;i<mSwingDataFile.size();i++){
                str += "file:"+mSwingDataFile.get(i)+"\r\n";
            }
            return str;
        }
    }

    /**
     * Runs a pull-parser loop over the XML text. A Package start tag opens a new profile and its
     * end tag adds it to the result. Text inside the other tags is stored by the name of the most
     * recent start tag. For example, <Golfer x="en">Ann</Golfer><Desc x="en">Pro</Desc> leaves
     * mName["en"] = {"Ann","Pro"}.
     */
    public static PGAProfileInfo parser(String str){
        PGAProfileInfo mPGAProfileInfo = new PGAProfileInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser mXmlPullParser = factory.newPullParser();
            // The string is encoded as UTF-8 and the parser is told the same encoding, so the text
            // round-trips.
            ByteArrayInputStream xml = new ByteArrayInputStream(str.getBytes("UTF-8"));
            mXmlPullParser.setInput(xml, "utf-8");
            String mTagName = null;
            // Cleared on every end tag, so whitespace text between a closing tag and the next
            // opening tag is ignored.
            Boolean isInTag = false;
            int mEventType = mXmlPullParser.next();
            PGAProfileData mPGAProfileData = null;
            // The key lasts past the tag that set it: a Golfer or Desc tag with no attributes
            // reuses the key of the previous tag that had one.
            String key = "";
            while(mEventType != XmlPullParser.END_DOCUMENT){
                if(mEventType == XmlPullParser.START_TAG){
                    isInTag = true;
                    mTagName = mXmlPullParser.getName();
                    if (mTagName!= null && mTagName.equals(TAG_PACKAGE)) {
                        mPGAProfileData = new PGAProfileData();
                    }
                    // Only the first attribute is read, whatever its name.
                    if (mXmlPullParser.getAttributeCount()>0){
                        key = mXmlPullParser.getAttributeValue(0);
                    }
                }else if(mEventType == XmlPullParser.TEXT) {
                    // Text right after a container start tag such as Package matches no branch
                    // below and is dropped.
                    if (isInTag){
                        String text = mXmlPullParser.getText();
                        if (mTagName!= null && mTagName.equals(TAG_VERSION)) {
                            mPGAProfileInfo.mVersion = text;
                        }else if (mTagName!= null && mTagName.equals(TAG_DESC)) {
                            // Fills the Desc slot of an existing pair, so Golfer and Desc for the
                            // same key may come in either order.
                            if (mPGAProfileData.mName.containsKey(key)) {
                                String[] value = mPGAProfileData.mName.get(key);
                                value[PROFILE_INFO_DESC_INDEX] = text;
                                mPGAProfileData.mName.remove(key);
                                mPGAProfileData.mName.put(key, value);
                            }else {
                                // The first tag seen for a key creates the pair; the other slot
                                // stays null until its tag arrives.
                                String[] value = new String[2];
                                value[PROFILE_INFO_DESC_INDEX] = text;
                                mPGAProfileData.mName.put(key, value);
                            }
                        }else if (mTagName!= null && mTagName.equals(TAG_GOLFER)) {
                            if (mPGAProfileData.mName.containsKey(key)) {
                                String[] value = mPGAProfileData.mName.get(key);
                                value[PROFILE_INFO_NAME_INDEX] = text;
                                mPGAProfileData.mName.remove(key);
                                mPGAProfileData.mName.put(key, value);
                            }else {
                                String[] value = new String[2];
                                value[PROFILE_INFO_NAME_INDEX] = text;
                                mPGAProfileData.mName.put(key, value);
                            }
                        }else if (mTagName!= null && mTagName.equals(TAG_FILE)) {
                            // File names are appended without a duplicate check, so a repeated
                            // File tag is imported twice.
                            mPGAProfileData.mSwingDataFile.add(text);
                        }else if (mTagName!= null && mTagName.equals(TAG_THUMBNAIL)) {
                            mPGAProfileData.mThumbnail = text;
                        }else if (mTagName!= null && mTagName.equals(TAG_PICTURE)) {
                            mPGAProfileData.mPicture = text;
                        }else if (mTagName!= null && mTagName.equals(TAG_GENDER)) {
                            mPGAProfileData.mGender = text;
                        }
                    }
                }else if(mEventType == XmlPullParser.END_TAG){
                    isInTag = false;
                    String tagName = mXmlPullParser.getName();
                    if (tagName!= null && tagName.equals(TAG_PACKAGE)) {
                        // The profile is added only when its Package closes; a profile whose
                        // Package never closes is not returned.
                        mPGAProfileInfo.mProfileData.add(mPGAProfileData);
                    }
                }
                mEventType = mXmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPGAProfileInfo;
    }

    /**
     * Copies the named asset byte for byte into the app's private files directory under the same
     * name, in 1 KB chunks.
     */
    public static void copyZipFileToDataStorage(String mainPath, Context context){
        InputStream is = null;
        FileOutputStream fos = null;
        AssetManager mAssetManager = context.getAssets();
        try {
            is = mAssetManager.open(mainPath);
            // MODE_PRIVATE truncates an existing file, so each call replaces the previous copy.
            fos = context.openFileOutput(mainPath,Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns the names of all non-directory entries in the zip at that path; an unreadable zip
     * gives an empty list.
     */
    public static List getZipFileList(String zipFileString){
        List<String> mZipFileList = new ArrayList<>();
        try {
            ZipFile mZip = new ZipFile(zipFileString);
            Enumeration<? extends ZipEntry> entries = mZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                if (!entry.isDirectory()) {
                    mZipFileList.add(zipEntryName);
                }
            }
            mZip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mZipFileList;
    }

    /**
     * Reads the XML entry whose name is built from the prefix constant and the random constant.
     */
    public static String getZipXmlFile(String path){
        return getZipXmlFile(path,TEXT_RANDOM);
    }

    /**
     * The entry name is the prefix constant, then random, then ".xml".
     */
    public static String getZipXmlFile(String path, String random){
        String str = GOLF_FILE+random+".xml";
        return getZipXml(path,str);
    }

    /**
     * Decodes with the platform default charset; returns null when getZipFile finds nothing.
     */
    public static String getZipXml(String path, String str){
        byte[] buffer = getZipFile(path,str);
        return buffer == null ? null : new String(buffer);
    }

    /**
     * Scans the entries for an exact name match and returns that file's whole contents, or null if
     * no file entry matches or reading fails.
     */
    public static byte[] getZipFile(String path, String str){
        try {
            ZipFile mZip = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = mZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                if (zipEntryName.equals(str)) {
                    if (entry.isDirectory()){
                        continue;
                    }
                    // A size of 0, or -1 when the zip does not record it, stops the scan, so such
                    // an entry yields null.
                    if (entry.getSize() > 0) {
                        BufferedInputStream is = new BufferedInputStream(mZip.getInputStream(entry));
                        // The buffer is sized from the declared uncompressed size, and readFully
                        // fails rather than return a short buffer.
                        byte[] buffer = new byte[(int) entry.getSize()];
                        new DataInputStream(is).readFully(buffer);
                        is.close();
                        mZip.close();
                        return buffer;
                    }else{
                        break;//error!
                    }
                }
            }
            mZip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the profile zip and rebuilds the profile tables only when its version differs from the
     * stored one or the gender table is empty. The stored version is written only after every
     * insert has run, so a run that ends early is retried on the next call.
     */
    public static void doInsertPGAProfile(Context context) {
        String mainPath = GOLF_FILE;
        copyZipFileToDataStorage(mainPath, context);
        List mZipFileList = getZipFileList(context.getFilesDir().getPath()+ "/" + mainPath);
        PGAProfileUtil.PGAProfileInfo mPGAProfileInfo = null;
        for(int i=0;i<mZipFileList.size();i++){
            // Entries are matched when ".xml" appears anywhere in the lower-cased name, so "A.XML"
            // also counts.
            if ((((String)mZipFileList.get(i)).toLowerCase().indexOf(".xml"))==-1){
                continue;
            }
            // Only the first XML entry that can be read is parsed; any later XML entries are
            // ignored.
            String xmlString = PGAProfileUtil.getZipXml(context.getFilesDir().getPath()+ "/" + mainPath,(String)mZipFileList.get(i));
            if (xmlString != null){
                mPGAProfileInfo = PGAProfileUtil.parser(xmlString);
                break;
            }else {
                continue;
            }
        }
        if (mPGAProfileInfo == null) {
            return;
        }
        // Compared exactly as floats: stored 1.0 with a zip version of "1.1" triggers a reload,
        // while "1.0" skips it unless the gender table is empty.
        float originalVersion = SystemSettings.getPGAProfileVersion();
        float storageVersion;
        try {
            // A missing or non-numeric Version stops the import before the database is touched.
            storageVersion = Float.parseFloat(mPGAProfileInfo.mVersion);
        }catch (NumberFormatException e ){
            return;
        }
        DatabaseHelper.init(context);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        databaseHelper.openDatabase();
        if(originalVersion == storageVersion && !databaseHelper.isGenderTableEmpty()) {
            databaseHelper.closeDatabase();
            return;
        }
        // Existing profile rows are cleared before reinsertion, so rows are not duplicated across
        // imports.
        databaseHelper.cleanPgaProfileTable();
        if(mPGAProfileInfo!=null) {
            for (int i = 0; i < mPGAProfileInfo.mProfileData.size(); i++) {
                ArrayList<String> mSwingDataFile_list = mPGAProfileInfo.mProfileData.get(i).mSwingDataFile;
                // The picture and gender rows are inserted once per profile, and their keys are
                // shared by all of that profile's swing entries.
                byte[] mBitmapData = PGAProfileUtil.getZipFile(context.getFilesDir().getPath() + "/" + mainPath, mPGAProfileInfo.mProfileData.get(i).mPicture);
                int pictureKey = databaseHelper.insertPgaPicture(context, mBitmapData);
                int genderKey = databaseHelper.insertPgaGender(context, mPGAProfileInfo.mProfileData.get(i).mGender);
                for (int k = 0; k < mSwingDataFile_list.size(); k++) {
                    // An entry that is missing or empty gives null data, which is passed on to the
                    // generator as it is.
                    byte[] mRawData = PGAProfileUtil.getZipFile(context.getFilesDir().getPath() + "/" + mainPath, mSwingDataFile_list.get(k));
                    DummyDataGenerator.insertPGAProfile(databaseHelper, mRawData, mSwingDataFile_list.get(k), mPGAProfileInfo.mProfileData.get(i).mName, pictureKey, genderKey);
                }
            }
        }
        // Recording the new version makes later calls skip the import while the gender table has
        // rows.
        SystemSettings.setPGAProfileVersion(storageVersion);
        databaseHelper.closeDatabase();
    }

    public static boolean fileIntegrityCheck(String fileName){
        return false;
    }

    /**
     * Reads the device's ANDROID_ID from secure settings.
     */
    private static String getID(Context context){
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ANDROID_ID;
    }

    /**
     * Returns the digest of the device ID joined to the constant, so the key differs per device;
     * returns null when the digest algorithm is not available.
     */
    public static byte[] getKey(Context context){
        byte[] buffer = null;
        try {
            MessageDigest mMessageDigest = MessageDigest.getInstance(TEXT_RANDOM);
            mMessageDigest.update((getID(context)+TEXT_RANDOM).getBytes());
            buffer = mMessageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * XORs data in place with key repeated over its length, so a second call with the same key
     * restores the input. Example: data {0x10,0x20,0x30} with key {0x01,0x02} becomes
     * {0x11,0x22,0x31}. A null data or key returns data unchanged.
     */
    public static byte[] convertByte(byte[] data,byte[] key){
        if (data == null || key == null){
            return data;
        }
        for (int n = 0; n<data.length; n++){
            data[n] = (byte)(data[n] ^ key[n%key.length]);
        }
        return data;
    }
}
