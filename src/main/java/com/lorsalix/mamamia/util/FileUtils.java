/*
 * Two file helpers: copyAssets copies a folder tree from the app's assets into a directory,
 * recursing into subfolders. md5 hashes a file's bytes into a 32-character lowercase hex string,
 * or null.
 */
package com.lorsalix.mamamia.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 文件系统工具类
 *
 */
public class FileUtils {

    /**
     * 将assets目录下的assets文件夹复制到指定目录下
     * @param context 上下文
     * @param assetDir 资源文件夹相对路径，如 images/
     * @param targetDir 存放资源文件的文件夹
     */
    public static void copyAssets(Context context, String assetDir, String targetDir){
        // For example, assetDir "images" with an entry "a.png" reads "images/a.png" and writes to
        // targetDir + "/a.png". An empty assetDir lists the assets root instead.
        try {
            String[] fileNames = context.getAssets().list(assetDir);
            File file = new File(targetDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            for(String fileName: fileNames){
                String assetPath = TextUtils.isEmpty(assetDir) ? fileName : assetDir + "/" + fileName;
                String[] tmpNames = context.getAssets().list(assetPath);
                // An entry that lists children is treated as a folder and copied recursively; one
                // with none is taken as a file.
                if (tmpNames != null && tmpNames.length > 0) {
                    // dir, 递归拷贝
                    copyAssets(context, assetPath, targetDir + "/" + fileName);
                } else {
                    // file, 直接拷贝
                    InputStream inputStream;
                    if(!TextUtils.isEmpty(assetDir)){
                        inputStream = context.getAssets().open(assetDir + "/" + fileName);
                    }else {
                        inputStream = context.getAssets().open(fileName);
                    }

                    File file1 = new File(targetDir + "/" + fileName);
                    // An existing target file is deleted first, so repeated copies replace earlier
                    // ones.
                    if (file1.exists()){
                        file1.delete();
                    }
                    file1.createNewFile();
                    OutputStream outputStream = new FileOutputStream(file1);

                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // read returns -1 at end of stream, which this loop ends on, as it also would
                    // on a 0.
                    while ((byteCount = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, byteCount);
                    }

                    inputStream.close();
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged and ends the whole copy, leaving the files copied so
            // far in place.
            e.printStackTrace();
        }
    }

    /**
     * 获取文件MD5码
     * @param file 文件对象
     * @return 字符串或null
     */
    public static String md5(File file) {
        String ret = null;
        // Returns null for a missing path or a directory, and also when opening, reading or
        // hashing throws.
        if (!file.exists() || !file.isFile()) {
            return ret;
        }

        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024))!=-1){
                digest.update(buffer, 0, len);
            }
            in.close();

            // Signum 1 keeps the hex positive. Leading zeros are padded, so the result is
            // always 32 chars.
            BigInteger bigInteger = new BigInteger(1, digest.digest());
            ret = String.format("%032x", bigInteger);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 获取文件MD5码
     * @param filePath 文件路径
     * @return 字符串或null
     */
    public static String md5(String filePath) {
        File file = new File(filePath);
        return md5(file);
    }

}
