/*
 * Gives subclasses a way to get an image path from the gallery, the camera or the system crop
 * tool, each flow optionally compressed or cropped, and reports that path to an
 * ImageResultListener. A single target file, held as photoPath and photoUri, is created with a
 * random name in babyPhotoDir when the activity starts or is recreated, and the pair is kept
 * across recreation through the saved-state bundle. The pickImage, pickImageToCrop, captureImage
 * and captureImageToCrop methods store the listener and start an activity under a distinct request
 * code. onActivityResult switches on that code to report at once, compress first, or chain into
 * startCrop, whose REQUEST_CROP result reports photoPath. A target file still empty when the
 * activity is destroyed is deleted.
 */
package com.lorsalix.mamamia.act;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ImageChooserAct extends HandlerAct{
    /**
     * Consecutive request codes from 123 to 129, one per flow, so onActivityResult can tell which
     * launch a result belongs to.
     */
    private static final int REQUEST_PICK_CROP = 123;
    private static final int REQUEST_CAPTURE_CROP = REQUEST_PICK_CROP + 1;
    private static final int REQUEST_CROP = REQUEST_CAPTURE_CROP + 1;
    private static final int REQUEST_PICK = REQUEST_CROP + 1;
    private static final int REQUEST_CAPTURE = REQUEST_PICK + 1;
    private static final int REQUEST_PICK_CROP_DATA = REQUEST_CAPTURE + 1;
    private static final int REQUEST_PICK_SAVE = REQUEST_PICK_CROP_DATA + 1;

    /**
     * photoUri and photoPath normally name the same target file, but the pick-to-crop flow
     * repoints both at the picked image and startCrop then resets photoUri to a file URI of
     * photoPath.
     */
    private Uri photoUri;
    private String photoPath;
    /**
     * Replaced by every launch method, so only the most recent caller receives results.
     */
    private ImageResultListener resultListener;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under "path" and "uri", the same keys restoreState reads.
            outState.putString("path", photoPath);
            outState.putParcelable("uri", photoUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Reuses the saved pair only when both are present, otherwise creates a fresh target file.
     * Because onCreate and onRestoreInstanceState both call it, a recreated activity reads the
     * same bundle twice and ends with the same values.
     */
    private void restoreState(Bundle savedInstanceState) {
        boolean needNewOne = false;
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("uri");
            photoPath = savedInstanceState.getString("path");
            if (photoUri == null || TextUtils.isEmpty(photoPath)) {
                needNewOne = true;
            }
        } else {
            needNewOne = true;
        }
        if (needNewOne) {
            // The file name is the decimal form of a random long, which may be negative, for
            // example "-48213...jpg". setPhotoFile also creates the empty file through fileToUri.
            setPhotoFile(MamaMiaCommon.babyPhotoDir, "" + UUID.randomUUID().getLeastSignificantBits() + ".jpg");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoUri != null) {
            File file = new File(photoPath);
            // Only a zero-length file is deleted, so a photo the camera or cropper actually wrote
            // is kept.
            if (file.exists() && file.length() == 0) {
                file.delete();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result skips every flow, but the super call below still runs.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK:
                    try {
                        // Reports the selected image's own path without copying it. A null intent,
                        // null listener or unresolvable URI throws here and is only printed.
                        resultListener.onImageResult(null, getPathFromUri(data.getData()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CAPTURE:
                    try {
                        // Shrinks the camera's full-size output in place to the screen's width and
                        // height before reporting it.
                        ImageUtils.compressImageFile(photoPath, photoPath, CommonUtils.getScreenWidth(this), CommonUtils.getScreenHeight(this));
                        resultListener.onImageResult(null, photoPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_PICK_SAVE:
                    try {

                        String selectPath = getPathFromUri(data.getData());
                        // A picked image already inside babyPhotoDir is reported as it is. Any
                        // other image is compressed into the target file, so the reported path
                        // always lies under that directory.
                        if (selectPath.contains(MamaMiaCommon.babyPhotoDir)) {
                            photoPath = selectPath;
                        } else {
                            ImageUtils.compressImageFile(selectPath, photoPath, CommonUtils.getScreenWidth(this), CommonUtils.getScreenHeight(this));
                        }
                        resultListener.onImageResult(null, photoPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case REQUEST_PICK_CROP:
                    try {
                        // Deletes the still-empty placeholder before the fields are repointed at
                        // the picked image, since onDestroy would no longer see it.
                        if (photoUri != null) {
                            File file = new File(photoPath);
                            if (file.exists() && file.length() == 0) {
                                file.delete();
                            }
                        }
                        photoUri = data.getData();
                        photoPath = getPathFromUri(photoUri);
                        // With modify false the crop output goes to the picked image's own URI, so
                        // the reported photoPath is the picked file, now cropped.
                        startCrop(false, photoUri, 600, 600, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_PICK_CROP_DATA:
                    try {
                        // With modify true the crop writes into photoPath, the placeholder file,
                        // leaving the picked image unchanged.
                        startCrop(false, data.getData(), 600, 600, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CAPTURE_CROP:
                    try {
                        // Crops the captured photo's URI, and with modify false the output
                        // replaces that same file.
                        startCrop(true, photoUri, 600, 600, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CROP:
                    try {
                        // Every crop flow ends here and reports photoPath. Exceptions are
                        // swallowed without logging.
                        resultListener.onImageResult(null, photoPath);
                    } catch (Exception e) {

                    }
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Launches the crop tool for a square 1:1 region scaled to outPutX by outPutY, for example
     * 600x600. A picked URI is first resolved to a file path and rewrapped by fileToUri, while a
     * captured URI already came from fileToUri. The read and write grant flags let the crop app
     * use these URIs. The modify flag chooses whether the output goes to photoPath's file or back
     * to the source URI.
     */
    protected void startCrop(boolean isCapture, Uri uri, int outPutX, int outPutY, boolean modify) {

        Intent it = new Intent("com.android.camera.action.CROP");
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!isCapture) {
            it.setDataAndType(fileToUri(new File(getPathFromUri(uri))), "image/*");
        } else {
            it.setDataAndType(uri, "image/*");
        }
        it.putExtra("crop", "true");
        //宽高的比例 
        it.putExtra("aspectX", 1);
        it.putExtra("aspectY", 1);
        it.putExtra("outputX", outPutX);
        it.putExtra("outputY", outPutY);
        it.putExtra("scale", true);
        it.putExtra("scaleUpIfNeeded", true);
        photoUri = android.net.Uri.fromFile(new File(photoPath));
        if (modify) {
            it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // With return-data false the crop app writes to EXTRA_OUTPUT instead of returning a bitmap
        // in the result intent.
        it.putExtra("return-data", false);//若为false则表示不返回数据 
        it.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        it.putExtra("noFaceDetection", true); // no face detection 

        // Wrapped in a chooser titled from resources, and the result comes back as REQUEST_CROP.
        startActivityForResult(Intent.createChooser(it, getResources().getString(R.string.photo_choose_crop_tool)), REQUEST_CROP);
    }

    protected void pickImage(ImageResultListener listener, boolean isNeedModify) {
        resultListener = listener;
        Intent it = new Intent();
        it.setAction(Intent.ACTION_PICK);
        it.setType("image/*");
        if (isNeedModify) {
            // The picked image is copied into photoUri's file by the REQUEST_PICK_SAVE branch, not
            // by the picker.
            it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(it, REQUEST_PICK_SAVE);
        } else {
            startActivityForResult(it, REQUEST_PICK);
        }
    }

    /**
     * With isNeedModify the crop writes to the target file and leaves the original alone; without
     * it the picked image itself is cropped.
     */
    protected void pickImageToCrop(ImageResultListener listener, boolean isNeedModify) {
        resultListener = listener;
        Intent it = new Intent();
        it.setAction(Intent.ACTION_PICK);
        it.setType("image/*");
        if (isNeedModify) {
            startActivityForResult(it, REQUEST_PICK_CROP_DATA);
        } else {
            startActivityForResult(it, REQUEST_PICK_CROP);
        }
    }

    protected void captureImage(ImageResultListener listener) {
        resultListener = listener;
        Intent it = new Intent();
        it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // fileToUri makes sure the target file exists and gives a FileProvider URI on API 24 and
        // later, where the camera writes the full-size image.
        photoUri = fileToUri(new File(photoPath));
        it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(it, REQUEST_CAPTURE);
    }

    protected void captureImageToCrop(ImageResultListener listener) {
        resultListener = listener;
        Intent it = new Intent();
        it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        photoUri = fileToUri(new File(photoPath));
        it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(it, REQUEST_CAPTURE_CROP);
    }

    /**
     * Every call in this class passes null for the bitmap, so results arrive as a file path only.
     */
    public interface ImageResultListener {
        void onImageResult(Bitmap image, String path);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public void setPhotoFile(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        // photoPath joins dirPath and fileName directly, so it matches the File object only when
        // dirPath ends with a separator.
        photoPath = dirPath + fileName;
        photoUri = fileToUri(file);

    }

    private Uri fileToUri(File file) {
        //生成uri 
        boolean ret = true;
        if (!file.exists()) {
            try {
                ret = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ret) {
            if (Build.VERSION.SDK_INT < 24) {
                return Uri.fromFile(file);
            } else {
                return FileProvider.getUriForFile(this, "com.lorsalix.mamamia.provider", file);
            }
        } else {
            return null;
        }

    }

    /**
     * Below API 19 it reads the DATA column through managedQuery. From API 19 on, a URI with no
     * scheme or the file scheme yields its path, and a content URI yields the DATA value of the
     * first row. The result is null for a null URI, another scheme, an empty cursor or a missing
     * column.
     */
    public String getPathFromUri(Uri uri) {
        String filePath = null;
        if (Build.VERSION.SDK_INT < 19) {

            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);
            int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            return filePath;
        } else {
            if (null != uri) {
                String scheme = uri.getScheme();
                if (null == scheme)
                    filePath = uri.getPath();
                else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    filePath = uri.getPath();
                } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            if (index > -1) {
                                filePath = cursor.getString(index);
                            }
                        }
                        cursor.close();
                    }

                }
            }
        }
        return filePath;
    }
}
