/*
 * File helpers that read the first line of a file from this app's private files or from the same
 * relative path in other installed apps' data directories. They also write a string to a private
 * file, copy files into a "pp_temp" external folder and Base64-encode a file. On failure the
 * readers log and return null, the encoder returns an empty string, and the private copyFile
 * rethrows. Streams are closed quietly in finally blocks.
 */
package com.brareno.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

public class PPFileUtil {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPFileUtil.class);

    /**
     * Checking fileList first lets a missing file return null without openFileInput throwing; only
     * the first line is returned.
     */
    public static String getFileStringFromAppContext(Context ctx, String fileName) {
        InputStream is = null;
        try {
            String[] ctxFiles = ctx.fileList();
            if (ctxFiles != null) {
                for (String ctxFile : ctxFiles) {
                    if (ctxFile.equals(fileName)) {
                        is = ctx.openFileInput(fileName);
                        logger.d("got file from local app");

                        return readSingleLine(is);
                    }
                }
            }
        } catch (Throwable e) {
            logger.e(e);
        } finally {
            PPStreamUtil.closeQuietly(is);
        }

        return null;
    }

    public static String getFileStringFromOtherAppContext(Context ctx, String fileName) {
        File uuidFile = getFileFromInstallApp(ctx, fileName);
        if (uuidFile != null) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(uuidFile);
                logger.d("got file from other app %s", uuidFile.getAbsolutePath());

                return readSingleLine(fis);
            } catch (Throwable e) {
                logger.e(e);
            } finally {
                PPStreamUtil.closeQuietly(fis);
            }
        }
        return null;
    }

    /**
     * MODE_PRIVATE replaces any existing file, and the content is written as UTF-8 with no
     * trailing newline.
     */
    public static void writeStringToAppContextFile(Context ctx, String fileName, String content) {

        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        try {
            os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(os, "utf-8");
            bw = new BufferedWriter(osw);

            bw.write(content);
        } catch (Exception ex) {
            logger.e("failed to write content to file: %s", ex);
        } finally {
            // Closing the BufferedWriter first flushes its buffered text; failures are logged, not
            // thrown.
            PPStreamUtil.closeQuietly(bw);
            PPStreamUtil.closeQuietly(osw);
            PPStreamUtil.closeQuietly(os);
        }

    }

    /**
     * Returns null for an empty stream and decodes with the platform default charset. It rethrows
     * after logging, so the public readers' catch blocks turn the failure into null.
     */
    private static String readSingleLine(InputStream inputStream) throws Exception {
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            isr = new InputStreamReader(inputStream);
            br = new BufferedReader(isr);

            return br.readLine();
        } catch (Exception e) {
            logger.e("falied to read content from input stream", e);
            throw e;
        } finally {
            PPStreamUtil.closeQuietly(br);
            PPStreamUtil.closeQuietly(isr);
        }
    }

    /**
     * Derives this app's files folder relative to its data directory; for example, a dataDir of
     * /data/user/0/a and a files dir of /data/user/0/a/files give "/files". It then probes that
     * path under each non-system installed app in package-manager order, this app included, and
     * returns the first existing file or null.
     */
    private static File getFileFromInstallApp(Context ctx, String fileName) {
        String fileDirName = ctx.getFilesDir().getAbsolutePath()
                .substring(ctx.getApplicationInfo().dataDir.length());

        List<ApplicationInfo> apps = ctx.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : apps) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            File file = new File(appInfo.dataDir + fileDirName, fileName);
            logger.d("search file in %s", appInfo.dataDir);

            if (file.exists()) {
                logger.d("searched file in %s", appInfo.dataDir);
                return file;
            }
        }

        return null;
    }

    public static File copyFile(Context context, File oriFile) throws IOException {
        File copyFile = createCopyFile(context, oriFile.getName());
        copyFile(oriFile, copyFile);
        return copyFile;
    }

    public static File createCopyFile(Context context, String fileName) {
        // The copy goes to pp_temp under the original name, and any earlier file of that name is
        // deleted first.
        File copyFile = new File(context.getExternalFilesDir("pp_temp"), fileName);
        deleteFile(copyFile);
        return copyFile;
    }

    /**
     * Named after the current milliseconds, so same-millisecond calls with one ext give the same
     * file; nothing is created on disk.
     */
    public static File createTempFile(Context context, String ext) {
        return new File(context.getExternalFilesDir("pp_temp"),
                Long.toString(System.currentTimeMillis()) + "." + ext);
    }

    public static String getFileExt(String fileName) {
        // For example, "Photo.JPG" gives "jpg"; with no dot, lastIndexOf is -1, so the whole name
        // is returned lowercased.
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
    }

    private static void copyFile(File srcFile, File destFile) throws IOException {
        InputStream inputStream = new FileInputStream(srcFile);
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024 * 8];
            int length;

            // read returns -1 at end of stream and never 0 for this non-empty buffer, so the loop
            // runs until the end of the file.
            while ((length = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            logger.e(e);
            throw e;
        } finally {
            PPStreamUtil.closeQuietly(inputStream);
            PPStreamUtil.closeQuietly(outputStream);
        }
    }

    public static boolean deleteFile(File file) {
        // Returns true when the file is absent or was deleted, so an already-missing file counts
        // as success.
        return !file.exists() || file.delete();
    }

    public static String fileToStringAsBase64(File file) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream byteOutStream = null;
        String fileString = "";
        try {
            inputStream = new FileInputStream(file);
            byteOutStream = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                byteOutStream.write(buf, 0, len);
            }
            byte[] fileArray = byteOutStream.toByteArray();

            // NO_WRAP yields a single line without newline characters; an empty file encodes to
            // "".
            fileString = Base64.encodeToString(fileArray, Base64.NO_WRAP);
        } catch (IOException e) {
            logger.e(e);
        } finally {
            PPStreamUtil.closeQuietly(inputStream);
            PPStreamUtil.closeQuietly(byteOutStream);
        }

        return fileString;
    }
}
