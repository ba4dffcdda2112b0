/*
 * Static helpers for the external storage root and for creating, deleting, renaming, copying and
 * moving files and folders. The String overloads return false or null for null or empty paths and
 * otherwise pass File objects to the File overloads, which do the work. Directory copy and move
 * recurse through listFiles, and moveFile is copyFile followed by deleting the source. Results are
 * booleans, while copy and move also pass on IOException from the streams. Storage sizes come from
 * StatFs on the root that getSdCardPath returns and are 0 when external storage is not mounted.
 */
package com.lorsalix.mamamia.sync;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /*--------------------------------------------公有API---------------------------------------------*/

    /**
     * 判断SD卡是否挂载
     */
    public static boolean isSdCardMounted(){
        // Compares with MEDIA_MOUNTED only, so storage mounted read-only counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取sd卡的根目录
     */
    public static String getSdCardPath() {
        // Returns the root configured in MamaMiaCommon, not a path read from Environment, and only
        // while storage is mounted.
        if(isSdCardMounted())
            return MamaMiaCommon.externalRoot;

        return null;
    }

    /**
     * 获取SD卡的完整空间大小
     * @return 空间大小
     */
    public static long getTotalSizeMb() {
        // getSdCardPath is called again for each check and for StatFs; a null or empty root
        // returns 0.
        if (getSdCardPath() == null || getSdCardPath().equals(""))
            return 0;
        StatFs sf = new StatFs(getSdCardPath());
        long blockCount = sf.getBlockCount();
        long blockSize = sf.getBlockSize();
        // Both factors are longs, so the product does not overflow; integer division rounds down,
        // e.g. 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, which gives 3906 MB.
        return blockCount * blockSize / 1024 / 1024;
    }

    /**
     * 获取SD卡的剩余空间大小
     * @return 空间大小
     */
    public static long getAvailableSizeMb() {
        if (getSdCardPath() == null || getSdCardPath().equals(""))
            return 0;

        StatFs sf = new StatFs(getSdCardPath());
        // Counts only the blocks available to applications, which can be fewer than the total free
        // blocks.
        long blockCount = sf.getAvailableBlocks();
        long blockSize = sf.getBlockSize();

        return blockCount * blockSize / 1024 / 1024;
    }

    public static File ensureDirectory(String oDirName) {
        // Returns null only for a null or empty name; otherwise it returns a File object.
        if (oDirName == null || oDirName.isEmpty())
            return null;

        File oDir = new File(oDirName);

        // Returns the File even when mkdirs fails, so callers must check exists(); an existing
        // plain file at the path is also returned unchanged.
        if (!oDir.exists()) {
            if (oDir.mkdirs())  // 目录不存在的情况下，创建目录.
                Logger.error("MamaMiaEngine", "createAccountFile: successful!");
            else
                Logger.error("MamaMiaEngine", "createAccountFile: you should check it!");
        }

        return oDir;
    }

    /**
     * 删除文件夹
     * @param sDirName 文件夹全路径
     * @return 成功则返回true
     */
    public static boolean deleteDirectory(String sDirName) {
        if (sDirName == null || sDirName.isEmpty())
            return false;

        File dir = new File(sDirName);

        return deleteDirectory(dir);
    }

    /**
     * 判断文件是否存在
     * @param oFileName 文件名
     * @return 如果存在返回true，否则返回false
     */
    public static boolean fileExists(String oFileName) {
        if (oFileName == null || oFileName.isEmpty())
            return false;

        File file = new File(oFileName);

        return file.exists();
    }

    /**
     * 判断该路径是否存在(文件夹或文件)
     * @param oFileName 路径
     * @return 如果存在返回true，否则返回false
     */
    public static boolean pathExists(String oFileName) {
        // Same check as fileExists; File.exists is true for directories as well as files.
        if (oFileName == null || oFileName.isEmpty())
            return false;

        File file = new File(oFileName);

        return file.exists();
    }

    /**
     * 创建新文件
     * @param oFileName 文件名
     * @return 成功则返回true
     */
    public static boolean createFile(String oFileName) {
        if (oFileName == null || oFileName.isEmpty())
            return false;

        boolean flag = false;
        File file = new File(oFileName);

        // Creates the file only when nothing exists at the path; a missing parent directory makes
        // createNewFile throw, and the method then returns false.
        if (!file.exists() && !file.isDirectory()) {       // 如果文件不存在创建新文件

            try {
                file.createNewFile();
                flag = true;
            }
            catch (IOException e) { Logger.error("MamaMiaEngine.Exception", "create new file failed!"); }
        }

        return flag;
    }

    /**
     * 删除文件
     * @param oFileName 文件名
     * @return 成功则返回true
     */
    public static boolean deleteFile(String oFileName) {
        if (oFileName == null || oFileName.isEmpty())
            return false;

        File oFile = new File(oFileName);

        boolean flag = false;

        // Directories are refused here; deleteDirectory removes them.
        if (oFile.exists() && !oFile.isDirectory()) {  // 如果文件存在，且不是目录
            flag = oFile.delete();
        }

        return flag;
    }

    /**
     * 重命名文件
     * @param oOldFileName 原名称
     * @param oNewFileName 新名称
     * @return 成功则返回true
     */
    public static boolean renameFile(String oOldFileName, String oNewFileName) {
        if (oOldFileName == null || oOldFileName.isEmpty() || oNewFileName == null || oNewFileName.isEmpty())
            return false;

        boolean flag = false;

        File oFile = new File(oOldFileName);
        File oNewFile = new File(oNewFileName);

        // An existing file at the new name is not rejected here; the result of renameTo is
        // returned as it is.
        if (oFile.exists() && !oFile.isDirectory() && !oNewFile.isDirectory())          // 如果文件存在，且都不是目录
            flag = oFile.renameTo(oNewFile);

        return flag;
    }

    /**
     * 复制文件
     * @param oSrcDirName 原路径
     * @param oDestDirName 新路径
     * @return 成功则返回true
     */
    public static boolean copyFile(String oSrcDirName, String oDestDirName) throws IOException{
        if (oSrcDirName == null || oSrcDirName.isEmpty() || oDestDirName == null || oDestDirName.isEmpty())
            return false;

        File oSrcDir = new File(oSrcDirName);
        File oDestDir = new File(oDestDirName);

        return copyFile(oSrcDir, oDestDir);
    }

    /**
     * 复制文件夹
     * @param oSrcDirName 原文件夹路径
     * @param oDestDirName 新文件夹路径
     * @return 成功则返回true
     */
    public static boolean copyDirectory(String oSrcDirName, String oDestDirName) throws IOException{
        if (oSrcDirName == null || oSrcDirName.isEmpty() || oDestDirName == null || oDestDirName.isEmpty())
            return false;

        File oSrcDir = new File(oSrcDirName);
        File oDestDir = new File(oDestDirName);

        return copyDirectory(oSrcDir, oDestDir);
    }

    /**
     * 移动文件
     * @param oSrcDirName 原文件路径
     * @param oDestDirName 新文件路径
     * @return 成功则返回true
     */
    public static boolean moveFile(String oSrcDirName, String oDestDirName) throws IOException{
        if (oSrcDirName == null || oSrcDirName.isEmpty() || oDestDirName == null || oDestDirName.isEmpty())
            return false;

        File oSrcDir = new File(oSrcDirName);
        File oDestDir = new File(oDestDirName);

        return moveFile(oSrcDir, oDestDir);
    }

    /**
     * 移动文件夹
     * @param oSrcDirName 原文件夹路径
     * @param oDestDirName 新文件夹路径
     * @return 成功则返回true
     */
    public static boolean moveDirectory(String oSrcDirName, String oDestDirName) throws IOException{
        if (oSrcDirName == null || oSrcDirName.isEmpty() || oDestDirName == null || oDestDirName.isEmpty())
            return false;

        File FromFile = new File(oSrcDirName);
        File ToFile = new File(oDestDirName);

        return moveDirectory(FromFile, ToFile);
    }

    /**
     * 删除文件
     * @param oFile 文件路径
     * @return 成功则返回true
     */
    public static boolean deleteFile(File oFile) {
        // Unlike the String overload, there is no existence check; for a missing file delete
        // simply returns false.
        if (oFile.isDirectory())
            return false;

        return oFile.delete();
    }

    /**
     *  删除文件夹
     * @param oDir 文件夹路径
     * @return 成功则返回true
     */
    public static boolean deleteDirectory(File oDir) {
        // Deletes depth-first, because File.delete refuses a directory that is not empty. Failures
        // on single children are ignored, and only the result of the final delete is returned.
        if (oDir == null || !oDir.exists())
            return false;

        // A path that is a plain file returns false and is not deleted.
        if (!oDir.isFile()) {

            for (File oFile : oDir.listFiles()) {
                if (oFile.isFile())
                    oFile.delete();
                else if (oFile.isDirectory())
                    deleteDirectory(oFile);
            }

            return oDir.delete();
        }

        return false;
    }

    /**
     *  复制文件
     * @param oSrc 原文件路径
     * @param oDest 新文件路径
     * @return 成功则返回true
     */
    public static boolean copyFile(File oSrc, File oDest) throws IOException {
        boolean flag = false;

        // The destination is created or truncated by FileOutputStream, and its parent directory
        // must already exist.
        if (oSrc.exists() && oSrc.isFile()) {
            FileInputStream oInputStream = new FileInputStream(oSrc);
            FileOutputStream oOutputStream = new FileOutputStream(oDest);
            byte[] buffer = new byte[1024];
            int read;

            // read returns -1 at end of file; each write uses the count just read, so a last
            // partial 1 KB chunk is not padded.
            while ((read = oInputStream.read(buffer)) != -1)
                oOutputStream.write(buffer, 0, read);

            oOutputStream.flush();
            oOutputStream.close();
            oInputStream.close();

            flag = true;
        }

        return flag;
    }

    /**
     * 复制文件夹
     * @param oSrcDir 原文件夹
     * @param oDestDir 新文件夹
     * @return 成功则返回true
     */
    public static boolean copyDirectory(File oSrcDir, File oDestDir) throws IOException {
        boolean flag = false;

        // Refuses when the destination is an existing file; a missing destination is created
        // together with its parents.
        if (oSrcDir.exists() && oSrcDir.isDirectory() && !oDestDir.isFile()) {
            if (!oDestDir.exists())
                oDestDir.mkdirs();

            File oFiles[] = oSrcDir.listFiles();

            for (int i = 0; i < oFiles.length; i++) {

                if (oFiles[i].isFile()) {
                    // Joins the child path with a doubled separator, which java.io.File collapses
                    // on Unix-style paths.
                    File oDest = new File(oDestDir.getPath() + "//" + oFiles[i].getName());
                    copyFile(oFiles[i], oDest);
                }
                else if (oFiles[i].isDirectory()){
                    File oDest = new File(oDestDir.getPath() + "//" + oFiles[i].getName());
                    copyDirectory(oFiles[i], oDest);
                }
            }

            // Set to true after the loop whatever the results of the single child copies.
            flag = true;
        }

        return flag;
    }

    /**
     * 移动文件
     * @param oSrc 原文件
     * @param oDest 新文件
     * @return 成功则返回true
     */
    public static boolean moveFile(File oSrc, File oDest) throws IOException {
        boolean flag = false;

        // The source is deleted only after a successful copy; the delete result is not checked, so
        // true means only that the copy succeeded.
        if (copyFile(oSrc, oDest)) {
            deleteFile(oSrc);
            flag = true;
        }

        return flag;
    }

    /**
     * 移动文件夹
     * @param oSrcDir 原文件夹
     * @param oDestDir 新文件夹
     * @return 成功则返回true
     */
    public static boolean moveDirectory(File oSrcDir, File oDestDir) throws IOException {
        boolean flag = false;

        if (oSrcDir.isDirectory() && !oDestDir.isFile()) {

            // Goes on if the destination already exists or mkdirs creates it; otherwise the method
            // returns false.
            if (oDestDir.exists() || oDestDir.mkdirs()) {
                File[] oFiles = oSrcDir.listFiles();

                for (int i = 0; i < oFiles.length; i++) {

                    if (oFiles[i].isFile()) {
                        File oDest = new File(oDestDir.getPath() + "//" + oFiles[i].getName());

                        if (moveFile(oFiles[i], oDest)) {
                            deleteFile(oFiles[i]);
                        }
                    }
                    else if (oFiles[i].isDirectory()) {
                        File oDest = new File(oDestDir.getPath() + "//" + oFiles[i].getName());

                        // Recurses into the subfolder, then removes what is left of it, including
                        // the now empty directory.
                        moveDirectory(oFiles[i], oDest);
                        deleteDirectory(oFiles[i]);
                    }
                }

                // The source root itself is not deleted here; only its contents are moved out.
                flag = true;
            }
        }


        return flag;
    }

    public static String getFileName(String oPath) {
        // Takes the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
        // string comes back; e.g. "a/b.txt" and "b.txt" both give "b.txt", and null or empty gives
        // "".
        return TextUtils.isEmpty(oPath) ? "" : oPath.substring(oPath.lastIndexOf("/") + 1, oPath.length());
    }
}
