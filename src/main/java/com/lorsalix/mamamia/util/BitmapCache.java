/*
 * Loads bitmaps by file path off the main thread and caches them in memory, optionally also
 * writing them out as JPEG files. display returns a cached bitmap at once. Otherwise it queues a
 * task on a one-thread executor that decodes the file, or fetches it through SyncManager when the
 * file is missing. The task stores the result with put and posts a callback through a Handler that
 * sets the image on the view. put applies an optional count limit through the keys set, on top of
 * the size-bounded LruCache. display needs a live executor, so shutdownExecutor must be followed
 * by restartExecutor before further display calls.
 */
package com.lorsalix.mamamia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片缓存类
 */
public class BitmapCache {

    private Bitmap placeholderBitmap;
    /**
     * 缓存数目限制, -1不限制
     */
    private int cacheLimit = -1;
    private StorageMode storageMode = StorageMode.MEM_ONLY;
    /**
     * Handler() binds to the looper of the thread that builds this cache, so creating the cache on
     * the main thread is what makes the view updates run there.
     */
    private Handler handler = new MainThreadHandler();
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Holds paths in sorted string order, not insertion order, so the count limit in put evicts
     * the alphabetically smallest path.
     */
    private TreeSet<String> keys;
    /**
     * One worker with an unbounded queue runs tasks one at a time in submission order. Rejection
     * then happens only after shutdown, and the handler drops the task without throwing.
     */
    private ExecutorService executor = new ThreadPoolExecutor(
            1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    executor.remove(r);
                }
            }
    );

    public BitmapCache(StorageMode storageMode) {
        this.storageMode = storageMode;
        keys = new TreeSet<>();
        // Capacity is a quarter of the heap free at construction, in KB, to match sizeOf. For
        // example, 64 MB free gives 16384 KB.
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().freeMemory() / 1024 / 4)){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // Row bytes times height is the pixel buffer size. For example, 4000 row bytes by
                // 500 rows is 2,000,000 bytes, which is 1953 KB, and a bitmap under 1 KB counts as
                // 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Gives queued and running tasks 1 ms to finish, then forces a stop. On every path the
     * executor ends up null, so isRunning then reports false.
     */
    public void shutdownExecutor(){
        executor.shutdown();
        try {
            if(!executor.awaitTermination(1, TimeUnit.MILLISECONDS)){
                executor.shutdownNow();
                executor = null;
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            executor = null;
        }

        if (executor != null) {
            executor = null;
        }
    }

    public boolean isRunning(){
        return executor != null;
    }

    /**
     * Builds a fresh executor with the same settings as the field's initial value.
     */
    public void restartExecutor(){
        executor = new ThreadPoolExecutor(
                1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        executor.remove(r);
                    }
                }
        );
    }

    /**
     * 设置缓存限制，-1表示不限制，范围内自动清除
     * @param cacheLimit 缓存限制
     */
    public void setCacheLimit(int cacheLimit) {
        // The limit is read only in put. Lowering it evicts nothing until the next put, and then
        // only one key per put.
        this.cacheLimit = cacheLimit;
    }

    /**
     * 清除内存缓存
     */
    public void clearMemory(){
        // Empties the LruCache but not keys, so the count limit still counts the cleared paths.
        memoryCache.evictAll();
    }

    /**
     * 清除缓存（仅内存）
     */
    public void clearCache(){
        clearMemory();
    }

    /**
     * Does nothing when a file already exists at the path, so an existing image is never
     * overwritten. Otherwise it writes a JPEG at quality 100, and failures are only logged.
     */
    private void writeToDisk(String path, Bitmap bitmap) {
        File file = new File(path);
        if(!file.exists()) {
            FileOutputStream outputStream = null;
            try {
                if(file.createNewFile()) {
                    outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void putMemory(String path, Bitmap bitmap) {
        // A path already cached keeps its first bitmap, and the new one is not stored in memory.
        if (memoryCache.get(path) == null) {
            memoryCache.put(path, bitmap);
        }
    }

    public void put(String path, Bitmap bitmap) {
        // For example, with a limit of 3 and 3 keys, 3 < 4 drops the smallest key before adding. A
        // path already in keys also triggers this eviction, even though the set does not grow.
        if (cacheLimit != -1 && cacheLimit < keys.size() + 1) {
            // 超出缓存范围，清除排序最前的
            String oldestKey = keys.first();
            memoryCache.remove(oldestKey);

            keys.remove(oldestKey);
        }

        putMemory(path, bitmap);

        if (storageMode.equals(StorageMode.MEM_AND_LOC)) {
            writeToDisk(path, bitmap);
        }

        keys.add(path);
    }

    public void remove(String path) {
        // Unlike the limit eviction in put, this recycles the bitmap, so a view still showing it
        // must not draw it again.
        Bitmap bitmap = memoryCache.remove(path);
        if (bitmap != null) {
            bitmap.recycle();
        }

        keys.remove(path);
    }

    private Bitmap readFromDisk(String path) {
        File file = new File(path);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        return null;
    }

    public Bitmap get(String path) {
        return memoryCache.get(path);
    }

    /**
     * 读取图片
     */
    private Bitmap loadBitmap(String path, int requireWidth, int requireHeight) {
        Bitmap bitmap;
        // In MEM_AND_LOC mode an existing file is decoded at full size, so decodeSampled is
        // reached only when that decode returns null.
        if (storageMode.equals(StorageMode.MEM_AND_LOC)) {
            // 查找本地缓存
            bitmap = readFromDisk(path);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // 查询无应用采样读取大图
        return decodeSampled(path, requireWidth, requireHeight);
    }

    /**
     * 计算采样比例
     */
    private int calculateSampleSize(BitmapFactory.Options options, int requireWidth, int requireHeight) {
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;
        // For example, a raw 1000x3000 image for 500x500 gives ratios 2 and 6, and the smaller, 2,
        // is used so neither side falls far below the request.
        if(rawHeight > requireHeight || rawWidth > requireWidth) {
            final int heightRatio = Math.round((float)rawHeight / requireHeight);
            final int widthRatio = Math.round((float)rawWidth / requireWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    private Bitmap decodeSampled(String path, int width, int height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and allocates no pixels, which
        // calculateSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 显示图片接口
     * @param path 路径
     * @param view ImageView或背景控件
     */
    public Bitmap display(@NonNull final String path, @NonNull final View view,
                          final int requireWidth, final int requireHeight) {

        Bitmap bitmap = get(path);
        // A cached bitmap that remove or recycleImage has recycled counts as a miss and is loaded
        // again.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        // Returns null after queuing, so the image reaches the caller only through the view. Each
        // call for an uncached path queues its own task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the callback below read the result that this task
                // assigns later.
                final Bitmap[] bitmaps = new Bitmap[1];
                final File file = new File(path);
                if (!file.exists()) {
                    List<String> fileNames = new ArrayList<>();
                    fileNames.add(com.lorsalix.mamamia.sync.FileUtils.getFileName(path));
                    List<Bitmap> bitmapList = com.lorsalix.mamamia.sync.SyncManager.getInstance().loadPictureBitmaps(fileNames);
                    if (bitmapList.size() > 0) {
                        // 添加到用户数据
                        if (AppMain.getInstance().hasUserData()) {
                            AppMain.getInstance().getUserData().addPictureName(com.lorsalix.mamamia.sync.FileUtils.getFileName(path));
                            ImageUtils.saveAsJpeg(bitmapList.get(0), path);
                        }

                        bitmaps[0] = ImageUtils.scaleBitmap(bitmapList.get(0), requireWidth, requireHeight);
                    }
                } else {
                    bitmaps[0] = loadBitmap(path, requireWidth, requireHeight);
                }

                if (bitmaps[0] != null) {
                    put(path, bitmaps[0]);
                } else {
                    // The placeholder is not put in the cache, so the next display of this path
                    // tries to load it again.
                    bitmaps[0] = getPlaceholder(requireWidth, requireHeight);
                }

                postCallback(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        if (view instanceof android.widget.ImageView) {
                            ((ImageView) view).setImageBitmap(bitmaps[0]);
                        } else {
                            view.setBackgroundDrawable(new BitmapDrawable(
                                    AppMain.getInstance().getResources(),
                                    bitmaps[0]));
                        }
                    }
                });
            }
        });

        return null;
    }

    /**
     * Handles only an ImageView holding a BitmapDrawable. The view is cleared before recycling so
     * it never draws the recycled bitmap.
     */
    public static void recycleImage(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof android.widget.ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    ((ImageView) view).setImageBitmap(null);
                    bitmap.recycle();
                }
            }
        }
    }

    private void postCallback(CommonUtils.Callback callback) {
        Message message = Message.obtain();
        message.obj = callback;
        handler.sendMessage(message);
    }

    /**
     * 返回一个占位图片
     */
    private Bitmap getPlaceholder(int requireWidth, int requireHeight) {
        // One placeholder is kept, scaled to the size of the request that created it. Later calls
        // with other sizes get that same bitmap until it is recycled.
        if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
            Resources resources = AppMain.getInstance().getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
            placeholderBitmap = ImageUtils.scaleBitmap(bitmap, requireWidth, requireHeight);
        }

        return placeholderBitmap;
    }

    public enum StorageMode {
        MEM_ONLY,
        MEM_AND_LOC
    }

    private static class MainThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }

            Object callback = msg.obj;
            if (callback instanceof CommonUtils.Callback) {
                ((CommonUtils.Callback) callback).onResult();
            }
        }
    }
}
