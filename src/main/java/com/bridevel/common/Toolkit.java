/*
 * Gathers static helpers for an Android app: logging behind a switch, finding the SD card root
 * that holds an /lxz folder, dialogs and toasts, a buffered debug text file, an MD5 digest, a
 * digit string built from the card's sysfs identifier, and bitmap scaling. getSDCardPath is the
 * base that getTTSResPath and createDebugFile build their paths on. The debug file helpers share
 * static path and writer fields, so createDebugFile must run before debug, and closeDebugWriter
 * flushes what debug has buffered.
 */
package com.bridevel.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

public class Toolkit {

    private static final String TAG               = "Toolkit";
    public static final String  TTSResPath        = "CNPackage_android.dat";
    private static final String RES_FOLDER        = "/lxz";
    /**
     * Starts true, so log writes to Logcat until setDebuggable(false) is called.
     */
    private static boolean      debuggable        = true;
    /**
     * Fallback roots, tried in this order when neither the external storage directory nor its
     * sdcard variant holds /lxz; entries listed twice only repeat a check.
     */
    private static final String EXTER_FOLDER_PATH[] = {
        "/sdcard2", "/sdcard", "/mnt/sdcard", "/mnt/sd", "/mnt", "/storage",
        "/mnt/sdcard/sd", "/mnt/sdcard/external_sd", "/mnt/sdcard/flash",
        "/sdcard", "/mnt/sdcard", "/nand", "/sdcard/removable_sdcard",
        "/sdcard/sdcard2",
        "/mnt/D",
        "/mnt/sdcard/tflash", "/sdcard/extsd", "/sdcard-ext", "/ext_sd", "/extsd", "/mnt/extsd",
        "/sdcard/external_sd", "/sdcard/sd"
    };
    
    public static String debugFilePath = null;
    public static String debugFileName = null;
    /**
     * Opened lazily by debug and closed and reset to null by closeDebugWriter; createDebugFile
     * sets the two fields above.
     */
    public static BufferedWriter debugBuffWriter = null;

    /**
     * @Title: setDebuggable
     * @Description: 设置Debug开关
     * @param debugable
     * @return void
     * @throws
     */
    public static void setDebuggable(boolean debugable) {
        debuggable = debugable;
    }

    /**
     * @Title: log
     * @Description: 输出日志
     * @param tag
     * @param msg
     * @return void
     * @throws
     */
    public static void log(String tag, String msg) {
        if (debuggable) {
            Log.d(tag, msg);
        }
    }

    /**
     * @Title: getSDK
     * @Description: 获得系统SDK版本
     * @return String
     * @throws
     */
    public static String getSDK() {
        return Build.VERSION.SDK;
    }

    /**
     * @Title: getRelease
     * @Description: 获得Android版本（如Android2.2）
     * @return String
     * @throws
     */
    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @Title: resFolderExist
     * @Description: 判断某路径下是否存在/lxz文件夹
     * @param path
     * @return boolean
     * @throws
     */
    private static boolean resFolderExist(String path) {
        String resFolder = path + RES_FOLDER;
        File fp = new File(resFolder);

        // Only existence is checked, so a plain file named lxz also counts.
        return fp.exists();
    }

    /**
     * @Title: getSDCardPath
     * @Description: 获得SD卡的地址
     * @return String 成功获得SD卡地址，返回地址，失败则返回null
     * @throws
     */
    public static String getSDCardPath() {
        String path = null;

        File sdcardDir = Environment.getExternalStorageDirectory();
        if (sdcardDir != null) {
            path = sdcardDir.getPath();
            if (resFolderExist(path)) {
                return path;
            }

            // When the storage root lacks /lxz, its last path segment is replaced with sdcard,
            // e.g. /storage/emulated/0 becomes /storage/emulated/sdcard; a root already ending in
            // sdcard, in any case, is left as it is and checked again below.
            int pos = path.lastIndexOf('/');
            // Without a slash there is no segment to replace, so the candidate is dropped and only
            // the fallback list remains.
            if (pos == -1) {
                path = null;
            }
            else if (path.substring(pos + 1).compareToIgnoreCase("sdcard") != 0) {
                String sNewPath = path.substring(0, pos + 1);
                sNewPath += "sdcard";

                path = sNewPath;
            }
        }

        if (path != null && resFolderExist(path)) {
            return path;
        }

        // The first fallback root that contains /lxz is returned; null means none was found.
        for (String ePath : EXTER_FOLDER_PATH) {
            if (resFolderExist(ePath)) {
                return ePath;
            }
        }
        return null;
    }

    /**
     * @Title: getTTSResPath
     * @Description: 获取本地TTS资源文件的地址（如Android手机中/sdcard/lxz/sound/）
     * @return String
     * @throws
     */
    public static String getTTSResPath() {
        // Stays an empty string, not null, when no root is found; otherwise the result looks like
        // /sdcard/lxz/sound/, with a trailing slash.
        String path = "";

        String sdCardPath = getSDCardPath();
        if (sdCardPath != null) {
            path = sdCardPath + RES_FOLDER + "/sound/";
        }

        return path;
    }

    /**
     * @Title: ShowAlertDialogPositive
     * @Description: 创建一个只带有确定按钮的AlertDialog
     * @param context The Context in which the Dialog should be created.
     * @param title The title of the Dialog
     * @param msg The message of the Dialog.
     * @param bText the text of Positive button
     * @return AlertDialog
     * @throws
     */
    public static AlertDialog ShowAlertDialogPositive(
        Context context, String title, String msg, String bText) {
        AlertDialog mAlertDialog = null;

        // show() displays the dialog as soon as it is built, and the returned reference lets the
        // caller dismiss it; the button only logs, and tapping it closes the dialog.
        mAlertDialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(bText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toolkit.log(TAG, "AlertDialog onClick");
                }
            })
            .show();

        return mAlertDialog;
    }

    /**
     * @Title: showToastShort
     * @Description: 显示一个短Toast
     * @param context
     * @param msg
     * @return void
     * @throws
     */
    public static void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delete the specified file in SDcard
     *
     * @param fileName
     * @return true if deleted, false otherwise
     */
    public static boolean deleteFile(String fileName) {
        boolean result = false;
        try {
            File file = new File(fileName);
            // Directories and missing paths are skipped, leaving result false; any exception from
            // the file calls is logged and also yields false.
            if (file.isFile()) {
                result = file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Create or clear the specified file in SDcard
     */
    public static void createDebugFile(String fileName) {
        // A writer still open on the old file is closed, so that debug opens the new one.
        closeDebugWriter();
        // debugFilePath names a directory called fileName under the card root, and the file itself
        // is fileName.txt inside it, e.g. log gives <root>/log/log.txt.
        debugFileName = fileName;
        debugFilePath = Toolkit.getSDCardPath() + File.separator + fileName;
        try {
            File fileDir = new File(debugFilePath);
            if (!fileDir.isDirectory()) { // 检查此路径名的文件是否是一个目录(文件夹)
                fileDir.mkdirs(); // 创建指定的文件夹
            }

            File file = new File(debugFilePath + File.separator + fileName + ".txt");
            // An existing file is deleted and then created again, so each call starts with an
            // empty file.
            if (file.isFile()) {
                Toolkit.deleteFile(debugFilePath + File.separator + fileName + ".txt");
            }
            if (!file.isFile()) { // 检查此路径名的文件是否是一个标准文件。
                file.createNewFile(); // 当且仅当不存在具有此抽象路径名指定名称的文件时，不可分地创建一个新的空文件
                file.canWrite(); // 如果此抽象路径名指定的文件存在并且允许此虚拟机对其进行写入，则返回 true；否则返回 false
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Debugger
     */
    public static void debug(String log) {
        try {
            FileOutputStream fos = null;
            // The writer is opened in append mode when none is open, and then reused. Output is
            // buffered, so lines reach the file only when the buffer fills or closeDebugWriter runs.
            if (debugBuffWriter == null) {
                fos = new FileOutputStream(debugFilePath + File.separator + debugFileName + ".txt",
                    true);
                debugBuffWriter = new BufferedWriter(new OutputStreamWriter(fos));
            }

            // Each message gets a trailing newline; on an exception the stack trace is printed and
            // the message is dropped.
            debugBuffWriter.write(log + "\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeDebugWriter() {
        try {
            if (debugBuffWriter != null) {
                // Closing flushes the buffer; the field is cleared only if close succeeds, so a
                // failed close leaves the old writer in place.
                debugBuffWriter.close();
                debugBuffWriter = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据SD卡的CID获得FAT分区的卷ID
     * @param obj
     * @return 卷ID，失败则返回空字符串
     */
    public static String getFatVolumeId(Object obj) {
        String value = "";
        try {
            // Only the first line of the sysfs file is read, and the reader is closed even if
            // reading fails.
            BufferedReader bReader = new BufferedReader(
                new FileReader("/sys/block/mmcblk0/device/cid"));
            String s;
            try {
                s = bReader.readLine();
            } finally {
                bReader.close();
            }
            log(TAG, "cid = " + s);
            log(TAG, "cid = " + HexString2Bytes(s));
            // Any failure, including a missing file, leaves the empty string as the result.
            value = HexString2Bytes(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 将obj值转换为md5码
     */
    public static byte[] encrypt(byte[] obj) {
        byte[] md5Encode = null;
        MessageDigest algol;
        try {
            // Produces the 16-byte MD5 digest of the whole array, or null if the digest fails.
            algol = MessageDigest.getInstance("MD5");
            algol.update(obj);
            md5Encode = algol.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Encode;
    }

    /**
     * 将十六进制字符串按每4个字符一组转换为十进制数字串
     */
    public static String HexString2Bytes(String src) {
        String str = "";
        byte[] tmp = src.getBytes();
        int byteLen = 4;
        boolean is_32_bit = false;
        try {
            // For strings of 20 or more characters the loop visits groups 0 to 4. For shorter ones
            // it stops after length/4 groups and never reaches the raw copy at i == 4. is_32_bit
            // keeps the loop going for one more pass, which jumps to group 7.
            for (int i = 0; tmp != null && (i < tmp.length / byteLen && i < 5 || is_32_bit); i++) {
                if (i <= 4 || is_32_bit) {
                    if (is_32_bit) {
                        i = 7;
                        is_32_bit = false;
                    }
                    // Four characters form a 16-bit value, and its last decimal digit is appended,
                    // e.g. "1234" is 0x1234 = 4660, giving 0, and "00ff" is 255, giving 5.
                    byte high = convertChar2byte(tmp[i * byteLen]);
                    byte m_High = convertChar2byte(tmp[i * byteLen + 1]);
                    byte m_Low = convertChar2byte(tmp[i * byteLen + 2]);
                    byte low = convertChar2byte(tmp[i * byteLen + 3]);
                    int ret = high & 0xF;
                    ret <<= 4;
                    ret |= (m_High & 0xF);
                    ret <<= 4;
                    ret |= (m_Low & 0xF);
                    ret <<= 4;
                    ret |= (low & 0xF);
                    ret &= 0xffff;
                    ret = (ret) % 10;
                    str += ret;

                }
                // After group 4, the raw characters from index 20 are copied, up to index 28. A
                // string of 32 or more characters then also gets one digit from characters 28 to
                // 31, so a 32-character input yields 5 digits, 8 copied characters and 1 more
                // digit, 14 in all.
                if (i == 4) {
                    if (tmp.length <= 7 * byteLen) {
                        str += src.substring(20, tmp.length);
                    } else if (tmp.length > 7 * byteLen) {
                        str += src.substring(20, 28);
                    }
                    if (tmp.length >= 32) {
                        is_32_bit = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * 将十六进制字符('0'-'9', 'a'-'f')转换为对应的数值，其他字符返回0
     */
    private static byte convertChar2byte(byte tmp) {
        byte rel = 0;
        // Only ASCII digits and lowercase a to f map to values; uppercase hex letters and any
        // other byte become 0, so "00FF" reads as 0.
        if (tmp >= 48 && tmp <= 57) {
            rel = (byte) (tmp - 48);
        } else if (tmp >= 97 && tmp <= 102) {
            rel = (byte) (tmp - 97 + 10);
        }
        return rel;
    }

    public static Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
        int width = bgimage.getWidth();
        int height = bgimage.getHeight();

        // Width and height are scaled by separate factors, so the aspect ratio can change, e.g.
        // 200x100 to 100x100 scales width by 0.5 and height by 1.0; createBitmap with filter set
        // to true smooths the result.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
        return bitmap;
    }
}
