/*
 * Static helpers that decode image files, resize, crop, rotate and round Android bitmaps, and
 * write them out as JPEG or PNG. The file-based methods use the same two-pass decode: a
 * bounds-only pass reads the dimensions, an integer inSampleSize is chosen from them, and a second
 * pass decodes the pixels. compressImageFile builds on readExifRotation, rotateBitmap and
 * scaleBitmap to produce an upright, downscaled JPEG. None of the methods keep shared state, and
 * most catch and print their own exceptions instead of passing them to the caller.
 */
package com.lorsalix.mamamia.util;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * 缩放图片到指定大小
     */
    public static Bitmap scaleBitmap(Bitmap origin,int newWidth,int newHeight) {
        // The width and height factors are computed independently, so the aspect ratio can change:
        // 200x100 scaled to 50x50 uses factors 0.25 and 0.5. Filtering is off, so the result is
        // unsmoothed.
        int h=origin.getHeight();
        int w=origin.getWidth();
        float scaleWidth=((float)newWidth)/w;
        float scaleHeight=((float)newHeight)/h;
        Matrix matrix=new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result=Bitmap.createBitmap(origin,0,0,w,h,matrix,false);
        return result;
    }

    public static Bitmap loadScaledBitmap(String filePath,int width,int height){
        Bitmap result = null;
        // Returns null for an empty path, a missing or zero-length file, or any Throwable during
        // decoding.
        if (!TextUtils.isEmpty(filePath)) {
            File image = new File(filePath);
            if (image.exists() && image.length() != 0) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass fills only outWidth and outHeight without allocating pixels,
                    // so the sample size can be chosen before the full decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    int w;
                    // Only the width decides subsampling: a 3000-wide file with width 1000 gets
                    // inSampleSize 3, while files no wider than width decode at full size.
                    if (options.outWidth > width) {
                        w = options.outWidth / width;
                        options.inSampleSize = (w < 1) ? height : w;
                    }
                    options.inJustDecodeBounds = false;
                    result = BitmapFactory.decodeFile(filePath, options);
                    float orgWidth = result.getWidth();
                    float orgHeight = result.getHeight();
                    Matrix matrix = new Matrix();
                    // Both axes are scaled by width divided by the decoded width, so the result is
                    // exactly width pixels wide and keeps its proportions; the height argument
                    // does not affect this step.
                    matrix.postScale(width / orgWidth, width / orgWidth);
                    result = Bitmap.createBitmap(result, 0, 0, (int) orgWidth, (int) orgHeight, matrix, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 截取图片中间的正方形并缩放为缩略图
     * @param filePath 原图路径
     * @param thumbnailPath 缩略图路径
     */
    public static void cropCenterThumbnail(String filePath, String thumbnailPath, int thumbnailWidth, int thumbnailHight) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                Bitmap bitmap = null;
                int sourceWidth, sourceHeight;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                sourceWidth = options.outWidth;
                sourceHeight = options.outHeight;
                // Subsampling applies only when both sides exceed the thumbnail, and the smaller
                // ratio is used so neither side drops below it: 2000x1200 against 200x200 gives
                // min(10, 6) = 6.
                if (sourceWidth > thumbnailWidth && sourceHeight > thumbnailHight) {
                    int level = Math.min(sourceWidth / thumbnailWidth, sourceHeight / thumbnailHight);
                    options.inSampleSize = (level < 1) ? 1 : level;
                }
                // RGB_565 has no alpha and uses half the memory of ARGB_8888, which is acceptable
                // because the result is saved as JPEG.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(filePath, options);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // The square side is the shorter dimension and is centred on the longer one: a
                // decoded 1000x600 bitmap is cut at offset (200, 0) to 600x600.
                int crop = w < h ? w : h;
                bitmap = Bitmap.createBitmap(bitmap, (w - crop) / 2, (h - crop) / 2, crop, crop);
                // Only a square larger than thumbnailWidth is scaled, to thumbnailWidth by
                // thumbnailHight; if those differ, the thumbnail stops being square.
                if (crop > thumbnailWidth) {
                    Matrix matrix = new Matrix();
                    float scaleWidth = (float) thumbnailWidth / crop;
                    float scaleHeight = (float) thumbnailHight / crop;
                    matrix.postScale(scaleWidth, scaleHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, crop, crop, matrix, true);
                }
                try {
                    BufferedOutputStream BOS = new BufferedOutputStream(new FileOutputStream(new File(thumbnailPath)));
                    // Written as JPEG at quality 80; the bitmap is recycled only after a
                    // successful write.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, BOS);
                    BOS.flush();
                    BOS.close();
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static Bitmap decodeWithOrientation(int orientaion,String path){
        Bitmap current=BitmapFactory.decodeFile(path);
        int h=current.getHeight();
        int w=current.getWidth();
        // Case 1 turns a landscape bitmap into portrait by rotating 90 degrees, and case 2 turns a
        // portrait bitmap into landscape; a 90-degree turn swaps width and height. Any other
        // value, or a bitmap already in the requested shape, is returned as decoded.
        switch(orientaion){
            case 1:
                if(h<w){
                    Matrix matrix=new Matrix();
                    matrix.postRotate(90.0f);
                    current=Bitmap.createBitmap(current,0,0,current.getWidth(),current.getHeight(), matrix, true);
                }
                break;
            case 2:
                if(h>w){
                    Matrix matrix=new Matrix();
                    matrix.postRotate(90.0f);
                    current=Bitmap.createBitmap(current,0,0,current.getWidth(),current.getHeight(), matrix, true);
                }
                break;
            default:
                break;
        }
        return current;
    }

    /**
     * The output is a new ARGB_8888 bitmap the same size as the input, so the cut-away corners
     * stay transparent.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The rounded rectangle is the mask; SRC_IN then keeps source pixels only where the mask
        // is already opaque.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Bitmap roundSelectedCorners(Bitmap bitmap, int radius, int cornerType) {
        Bitmap output;
        int targetWidth = bitmap.getWidth();
        int targetHeight = bitmap.getHeight();

        // 先抠出圆角矩形
        output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rectF = new RectF(0, 0, targetWidth, targetHeight);

        // Each corner outside cornerType is filled with a radius-by-radius square, covering its
        // rounded edge so it becomes square. A cornerType outside 1 to 4 squares all four corners
        // and yields a plain rectangle.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // 除 cornerType 指定的角(1 左上, 2 右上, 3 左下, 4 右下)外，其余角补成直角
        if (cornerType != 1) {
            canvas.drawRect(new Rect(0, 0, radius, radius), paint);
        }
        if (cornerType != 2) {
            canvas.drawRect(new Rect(targetWidth - radius, 0, targetWidth, radius), paint);
        }
        if (cornerType != 3) {
            canvas.drawRect(new Rect(0, targetHeight - radius, radius, targetHeight), paint);
        }
        if (cornerType != 4) {
            canvas.drawRect(new Rect(targetWidth - radius, targetHeight - radius, targetWidth, targetHeight), paint);
        }
        // 用上面的形状抠出原图
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // 上方圆角时，用背景色填充透明区域
        if (cornerType == 1 || cornerType == 2) {
            Bitmap bitmap2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap2);
            canvas.drawColor(Color.parseColor("#3C3F41"));
            canvas.drawBitmap(output, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
            output.recycle();
            output = bitmap2;
        }

        return output;
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, msg);
        return msg.toByteArray();
    }

    public static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // Quality 30 trades visible JPEG artifacts for small byte arrays; any alpha channel is
        // lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, msg);
        return msg.toByteArray();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        // A BitmapDrawable's own Bitmap object is returned directly, so the caller shares it with
        // the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // Drawables with no intrinsic size, which report values of 0 or less, are rendered into a
        // 1x1 bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }else{
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 单像素
        }
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds as a side effect, so it matches the canvas before
        // drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toCircleWithBorder(Bitmap source, boolean needBorder, int borderWidth, int radius) {
        int borderColor = 0;

        // The border color is the first attribute of ThemeAttrs in the theme stored under
        // THEME_ID, falling back to AppThemePurple. Without needBorder it is transparent.
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray typedArray = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        if (needBorder) {
            borderColor = typedArray.getColor(0, Color.TRANSPARENT);
        } else {
            borderColor = Color.TRANSPARENT;
        }
        typedArray.recycle();

        // The output is a 2*radius square in ARGB_4444, which keeps alpha for the circle's outside
        // at half the memory of ARGB_8888.
        Bitmap output = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        int sourceW = source.getWidth();
        int sourceH = source.getHeight();
        // A 2*radius square is taken from the centre of the source and drawn 1:1 with no scaling:
        // a 400x300 source with radius 100 uses the source rectangle (100, 50, 300, 250).
        rectSrc.left = sourceW / 2 - radius;
        rectSrc.top = sourceH / 2 - radius;
        rectSrc.right = sourceW / 2 + radius;
        rectSrc.bottom = sourceH / 2 + radius;
        rectDst.left = 0;
        rectDst.top = 0;
        rectDst.right = radius * 2;
        rectDst.bottom = radius * 2;
        canvas.drawBitmap(source, rectSrc, rectDst, paint);

        // The paint still carries SRC_IN, so the stroke appears only over pixels the filled circle
        // already covers. Its radius is reduced by 1 to keep it inside the canvas.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        canvas.drawCircle(radius, radius, radius - 1, paint);// 画边

        return output;
    }

    public static void compressImageFile(String filePath, String outPath, int thumbnailWidth, int thumbnailHight){
        if (!TextUtils.isEmpty(filePath)) {
            try {
                int sourceWidth, sourceHeight;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                sourceWidth = options.outWidth;
                sourceHeight = options.outHeight;
                int widthLevel = sourceWidth / thumbnailWidth;
                int hightLevel = sourceHeight / thumbnailHight;
                // When both ratios exceed 1 the smaller is used, otherwise the larger. For
                // example, 4000x3000 against 800x600 gives min(5, 5) = 5, while 4000x500 against
                // 800x600 gives max(0, 5) = 5 so the wide side still shrinks.
                int level = hightLevel > 1 && widthLevel > 1 ? Math.min(widthLevel,hightLevel) : Math.max(hightLevel,widthLevel);
                options.inSampleSize = (level < 1) ? 1 : level;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                // 处理旋转问题
                int rotate = readExifRotation(filePath);
                if(rotate != 0){
                    bitmap = rotateBitmap(bitmap,rotate);
                }
                // Dividing both sides by the smaller ratio makes one side reach its target while
                // the other stays at least as large: 1200x700 against 800x600 gives min(1.5,
                // 1.167), which yields about 1028x600.
                if(bitmap.getWidth()>thumbnailWidth&&bitmap.getHeight()>thumbnailHight){
                    float scale = (float)bitmap.getWidth()/thumbnailWidth;
                    float scaleHight = (float)bitmap.getHeight()/thumbnailHight;
                    if(scale-scaleHight>0){
                        scale = scaleHight;
                    }
                    bitmap = scaleBitmap(bitmap,(int)(bitmap.getWidth()/scale),(int)(bitmap.getHeight()/scale));
                }
                try {
                    File image = new File(outPath);
                    // An existing output file is deleted and recreated. If the delete or the
                    // create fails, nothing is written and no error is reported.
                    if (!image.exists() || image.delete()) {
                        boolean isCreate = image.createNewFile();
                        if (isCreate) {
                            BufferedOutputStream BOS = new BufferedOutputStream(new FileOutputStream(image));
                            // Written as JPEG at quality 70; the bitmap is recycled only after a
                            // successful write.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, BOS);
                            BOS.flush();
                            BOS.close();
                            bitmap.recycle();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveAsJpeg(Bitmap bitmap,String outPath){
        try {
            File image = new File(outPath);
            // Same replace-then-write order as compressImageFile, but at quality 100. The caller's
            // bitmap is not recycled and stays usable.
            if (!image.exists() || image.delete()) {
                boolean isCreate = image.createNewFile();
                if (isCreate) {
                    BufferedOutputStream BOS = new BufferedOutputStream(new FileOutputStream(image));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, BOS);
                    BOS.flush();
                    BOS.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取图片的旋转的角度
     * @param path 图片绝对路径
     * @return 图片的旋转角度
     */
    private static int readExifRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to degrees; normal, flipped or transposed
            // orientations, a missing tag and unreadable files all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    // 旋转Bitmap
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        // The bounding box grows to fit the rotation, and filtering is on. Null is returned if
        // creating the bitmap throws an Exception.
        matrix.postRotate(rotate);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
        }
        return result;
    }
}
