/*
 * Robolectric tests with native graphics cover a record's photo from gallery or camera, the album
 * grouping photos by day, sharing a selection, and moving to trash with a timed undo. They also
 * cover permanent deletion, the trash screen's purge, restore and empty, the full-screen pager
 * viewer in both modes, and the editor's preview. addPhoto seeds photos straight into the database
 * with a 40x30 image file. Screens are then reached by following started intents from MainAct, the
 * main screen. Checks read each photo's stored trash time (-1 kept, positive trashed, null gone)
 * and find thumbnails by their PhotoItem tag, polling with await where loading or writes finish
 * later.
 */
package com.lorsalix.mamamia.act.photo;

import static com.lorsalix.mamamia.Launcher.await;
import static com.lorsalix.mamamia.Launcher.babyId;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.record.RecordListAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/** Native graphics, so pictures are really decoded and drawn as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The main screen started in setUp; its drawer and header lead to the screens under test.
     */
    private MainAct main;

    @Before
    public void setUp() throws Exception {
        // Both storage permissions are granted before start, so the screens find them already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Launcher.serveBinds();
        main = Launcher.startMain();
    }

    /** Opens the next started activity, which must be of the given class. */
    private static Activity openNext(Class<?> cls) throws Exception {
        // Takes the next started intent, asserts it exists and targets the given class, then opens
        // it.
        Intent next = Launcher.nextStarted();
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Launcher.open(next);
    }

    private static void clickText(View root, String text) {
        // Clicks the first visible TextView found depth-first whose text starts with the given
        // text; fails with that text when none is found.
        View view = findText(root, text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static View findText(View view, String text) {
        // A prefix match, unlike item() below, which needs the whole text.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    private static View find(View view, Predicate<View> test) {
        // Pre-order search. A hidden view is never matched, but its children are still searched
        // and can match if they are visible themselves.
        if (view.getVisibility() == View.VISIBLE && test.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static int y(View view) {
        // The view's y on screen, used to check vertical order.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    /** The thumbnail that shows the file, or null. */
    private static View thumb(Activity screen, File file) {
        // Lets pending work run first, then matches a view by its PhotoItem tag's path against the
        // file's path; null when no thumbnail shows that file.
        idle();
        return find(screen.getWindow().getDecorView(), v -> v.getTag() instanceof PhotoListAct.PhotoItem
                && ((PhotoListAct.PhotoItem) v.getTag()).photo.path.equals(file.getPath()));
    }

    /** A record of the current baby at the given time with one photo in babyPhotoDir (trash time -1 = not trashed). */
    private static CommonUtils.Record addPhoto(long time, long trashTime) throws Exception {
        // Start and end are both the given time. The picture is written into babyPhotoDir under
        // the record id, and its trash time is stored as the attachment's value.
        CommonUtils.Record r = new CommonUtils.Record(babyId(), CommonUtils.generateRandomId(), CommonUtils.RecordType.RECORD_DIAPER, time, time);
        r.photoAttachments = new TreeMap<>();
        File file = image(new File(MamaMiaCommon.babyPhotoDir, r.recordId + ".jpg"));
        r.photoAttachments.put(new CommonUtils.Attachment(file.getPath()), trashTime);
        db().insertRecord(r);
        return r;
    }

    /** The bitmap the drawable shows, or null when it shows none. */
    private static Bitmap bitmap(Drawable drawable) {
        // Anything other than a BitmapDrawable, null included, gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Whether the bitmap has the size of the pictures image() writes. */
    private static boolean isPicture(Bitmap bitmap) {
        return bitmap != null && bitmap.getWidth() == 40 && bitmap.getHeight() == 30;
    }

    private static File file(CommonUtils.Record r) {
        // Path of the first attachment; records built by addPhoto have exactly one.
        return new File(r.photoAttachments.keySet().iterator().next().path);
    }

    /** The stored trash time of the record's photo, or null once the photo is gone. */
    private static Long trashTime(CommonUtils.Record r) {
        // Reads the attachments stored for the record and gives the first one's trash time.
        Map<CommonUtils.Attachment, Long> stored = db().getRecordAttachments(r.recordId);
        return stored.isEmpty() ? null : stored.values().iterator().next();
    }

    /** MainAct's drawer → the album, once its list is filled. */
    private PhotoListAct openAlbum() throws Exception {
        // Opens the album from the drawer's photos entry and polls until its list has an adapter.
        clickText(main.findViewById(R.id.menuList), main.getString(R.string.main_menu_photos));
        final PhotoListAct album = (PhotoListAct) openNext(PhotoListAct.class);
        await(() -> ((ExpandableListView) album.findViewById(R.id.listView)).getExpandableListAdapter() != null);
        return album;
    }

    /** Taps an entry of the popup menu the screen's overflow button opened. */
    private static void popupMenu(Activity screen, int caption) {
        // rightLayoutIII opens the overflow popup; the application's latest popup window is
        // searched for the caption.
        screen.findViewById(R.id.rightLayoutIII).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(popup.getContentView(), screen.getString(caption));
    }

    /** The intent sent through the share chooser. */
    private static Intent shared(Activity screen) {
        // The next start must be a share chooser; the intent it wraps is returned.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Passes the result of a screen back to the screen that started it. */
    private static void back(Activity from, Activity to) {
        // Back must finish the screen. Its result is handed to the caller with the finished
        // screen's own intent as the request, without pausing, resuming or closing either screen.
        from.onBackPressed();
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps an item of the topmost dialog's lists (AppDialogs.showIosListDialog). */
    private static void chooseInDialog(String text) {
        // Searches the latest dialog for a ListView holding an item with exactly this text, then
        // clicks that item with a freshly built view.
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof ListView && item((ListView) v, text) >= 0);
        assertNotNull(text, list);
        int i = item(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int item(ListView list, String text) {
        // Builds each item view anew and compares its whole text; every item view must be a
        // TextView. Gives -1 when none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString()))
                return i;
        return -1;
    }

    private RecordEditAct openDiaperEditor() throws Exception {
        // The header's rightLayout opens the record grid. The first diaper cell is tapped, and the
        // editor it starts is returned.
        main.findViewById(R.id.rightLayout).performClick();
        Activity list = openNext(RecordListAct.class);
        GridView grid = (GridView) list.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (Integer.valueOf(R.string.record_diaper).equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
                break;
            }
        return (RecordEditAct) openNext(RecordEditAct.class);
    }

    /** The editor's photo comes from the gallery, then from the camera through the FileProvider. */
    @Test
    public void recordPhotoIsPickedOrCapturedIntoThePhotoDirAndSaved() throws Exception {
        RecordEditAct edit = openDiaperEditor();
        edit.findViewById(R.id.newPic).performClick();
        // Choosing from the gallery starts a pick. Its result is a file Uri to an image written in
        // the external cache.
        chooseInDialog(edit.getString(R.string.photo_choose));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = image(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gallery/a.jpg"));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // Empty files are not counted. Exactly one picture, decodable at 40x30, must be in the
        // photo folder.
        File[] stored = new File(MamaMiaCommon.babyPhotoDir).listFiles(f -> f.length() > 0);
        assertEquals(1, stored.length);
        assertTrue(isPicture(BitmapFactory.decodeFile(stored[0].getPath())));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPic).getVisibility());
        assertNotNull(bitmap(edit.findViewById(R.id.editPic).getBackground()));

        edit.findViewById(R.id.editPic).performClick();
        chooseInDialog(edit.getString(R.string.photo_take));
        // The capture's output Uri belongs to the app's provider. Dropping its "/root" prefix
        // gives the file path, where the image stands in for the camera's shot.
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorsalix.mamamia.provider", output.getAuthority());
        File shot = image(new File(output.getPath().substring("/root".length()))); // the camera writes the provider's file
        // The camera's result carries no data; the picture comes from the output file.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertNotNull(bitmap(edit.findViewById(R.id.editPic).getBackground()));
        // Back saves the record.
        edit.onBackPressed();
        idle();

        CommonUtils.Record saved = null;
        for (CommonUtils.Record r : db().getRecords(babyId()))
            if (r.type == CommonUtils.RecordType.RECORD_DIAPER) saved = r;
        assertNotNull(saved);
        assertEquals(1, saved.photoAttachments.size());
        CommonUtils.Attachment photo = saved.photoAttachments.keySet().iterator().next();
        assertTrue(photo.path, photo.path.startsWith(MamaMiaCommon.babyPhotoDir));
        // The saved attachment is the camera's file, not the earlier gallery copy, and is not
        // trashed (-1).
        assertEquals(shot.getCanonicalPath(), new File(photo.path).getCanonicalPath());
        assertTrue(isPicture(BitmapFactory.decodeFile(photo.path)));
        assertEquals(Long.valueOf(-1), saved.photoAttachments.get(photo));
    }

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /** Photos of two records on two days appear in the album under their days, newest first. */
    @Test
    public void albumShowsRecordPhotosUnderTheirDays() throws Exception {
        long now = System.currentTimeMillis();
        // Two photos two days apart, so two day groups.
        CommonUtils.Record older = addPhoto(now - 2 * DAY, -1), newer = addPhoto(now, -1);
        PhotoListAct album = openAlbum();
        ExpandableListView list = (ExpandableListView) album.findViewById(R.id.listView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View newDay = findText(list, CommonUtils.formatDateYmd(album, now));
        View oldDay = findText(list, CommonUtils.formatDateYmd(album, now - 2 * DAY));
        View newThumb = thumb(album, file(newer)), oldThumb = thumb(album, file(older));
        assertNotNull(newDay);
        assertNotNull(oldDay);
        assertNotNull(newThumb);
        assertNotNull(oldThumb);
        // Top to bottom: today's heading, its thumbnail, the older heading, then its thumbnail.
        assertTrue(y(newDay) < y(newThumb) && y(newThumb) < y(oldDay) && y(oldDay) < y(oldThumb));
        // Thumbnails are drawn later, so the test polls until both show 40x30 bitmaps.
        await("the thumbnails drawn", () -> isPicture(bitmap(((ImageView) newThumb).getDrawable()))
                && isPicture(bitmap(((ImageView) oldThumb).getDrawable())));
    }

    /** A long press starts selection, a tap adds to it, share sends both files as file:// URIs. */
    @Test
    public void selectedPhotosAreSharedAsFileUris() throws Exception {
        long now = System.currentTimeMillis();
        CommonUtils.Record a = addPhoto(now - DAY, -1), b = addPhoto(now, -1);
        PhotoListAct album = openAlbum();
        // The long press starts selection with a, the tap adds b, and the left text shows the
        // count.
        thumb(album, file(a)).performLongClick();
        thumb(album, file(b)).performClick();
        assertEquals("2", ((TextView) album.findViewById(R.id.leftText)).getText().toString());
        album.findViewById(R.id.rightLayoutI).performClick();
        Intent send = shared(album);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(file(a)), Uri.fromFile(file(b)))),
                new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    /** Sharing a selected photo whose file is gone starts nothing and does not crash. */
    @Test
    public void sharingPhotoWithMissingFileStartsNothing() throws Exception {
        CommonUtils.Record r = addPhoto(System.currentTimeMillis(), -1);
        // The file is deleted before the album opens, so the selected photo has no file to share.
        assertTrue(file(r).delete());
        PhotoListAct album = openAlbum();
        thumb(album, file(r)).performLongClick();
        album.findViewById(R.id.rightLayoutI).performClick();
        idle();
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    /** Move to the trash; undo within 3 s brings the photo back; after 3 s the move stays. */
    @Test
    public void trashMoveCanBeUndoneForThreeSeconds() throws Exception {
        final CommonUtils.Record r = addPhoto(System.currentTimeMillis(), -1);
        final PhotoListAct album = openAlbum();
        thumb(album, file(r)).performLongClick();
        // rightLayoutII trashes the selection; the photo gets a trash time and its thumbnail goes.
        album.findViewById(R.id.rightLayoutII).performClick();
        await(() -> trashTime(r) != -1L && thumb(album, file(r)) == null);
        android.app.Dialog undo = ShadowDialog.getLatestDialog();
        // Undo puts the trash time back to -1 and the thumbnail back.
        undo.findViewById(R.id.undo).performClick();
        await(() -> trashTime(r) == -1L && thumb(album, file(r)) != null);

        thumb(album, file(r)).performLongClick();
        album.findViewById(R.id.rightLayoutII).performClick();
        // The same undo dialog object must show again; after three seconds it is gone and the move
        // stays.
        await(() -> trashTime(r) != -1L && undo.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(undo.isShowing());
        assertTrue(trashTime(r) > 0);
        assertNull(thumb(album, file(r)));
    }

    /** A selected photo is deleted for good: its attachment and its file go. */
    @Test
    public void selectedPhotoIsDeletedForGood() throws Exception {
        // Two photos, so the check can show that only the chosen one is removed.
        final CommonUtils.Record r = addPhoto(System.currentTimeMillis(), -1), kept = addPhoto(System.currentTimeMillis(), -1);
        final PhotoListAct album = openAlbum();
        thumb(album, file(r)).performLongClick();
        popupMenu(album, R.string.file_mng_delete_permanently);
        // After the confirm, the attachment and the file are both gone, while the other photo
        // stays at -1.
        chooseInDialog(album.getString(R.string.delete));
        await(() -> trashTime(r) == null);
        assertFalse(file(r).exists());
        assertEquals(Long.valueOf(-1), trashTime(kept));
    }

    /** The trash purges items 60+ days old, restores one to the album, and is emptied. */
    @Test
    public void trashPurgesOldItemsRestoresAndEmpties() throws Exception {
        long now = System.currentTimeMillis();
        // Trashed 61, 1 and 59 days ago. Opening the album already purges the 61-day one, while 59
        // days is kept.
        final CommonUtils.Record old = addPhoto(now, now - 61 * DAY), restored = addPhoto(now, now - DAY), emptied = addPhoto(now, now - 59 * DAY);
        final PhotoListAct album = openAlbum();
        assertNull(trashTime(old));
        popupMenu(album, R.string.file_mng_trash_folder);
        final Activity trash = openNext(PhotoTrashListAct.class);
        await(() -> thumb(trash, file(restored)) != null);
        assertNotNull(thumb(trash, file(emptied)));
        assertNull(thumb(trash, file(old)));

        thumb(trash, file(restored)).performLongClick();
        // rightLayoutI on the trash screen restores the selection, and its thumbnail leaves the
        // trash.
        trash.findViewById(R.id.rightLayoutI).performClick();
        await(() -> trashTime(restored) == -1L && thumb(trash, file(restored)) == null);
        // Emptying the trash removes the last trashed photo's attachment and its file.
        popupMenu(trash, R.string.file_mng_empty_trash);
        chooseInDialog(trash.getString(R.string.file_mng_empty_trash));
        await(() -> trashTime(emptied) == null);
        assertFalse(file(emptied).exists());

        // Back hands the trash screen's result to the album, which reloads and shows the restored
        // photo.
        back(trash, album);
        await(() -> thumb(album, file(restored)) != null);
    }

    /** A restore on the trash screen still reloads the album after the viewer was opened and left without restoring. */
    @Test
    public void trashRestoreThenViewerBackStillReloadsAlbum() throws Exception {
        long now = System.currentTimeMillis();
        // Both photos were trashed a day ago; one is restored, and the other is only viewed.
        final CommonUtils.Record restored = addPhoto(now, now - DAY), other = addPhoto(now - DAY, now - DAY);
        final PhotoListAct album = openAlbum();
        popupMenu(album, R.string.file_mng_trash_folder);
        final Activity trash = openNext(PhotoTrashListAct.class);
        await(() -> thumb(trash, file(restored)) != null);
        thumb(trash, file(restored)).performLongClick();
        trash.findViewById(R.id.rightLayoutI).performClick();
        await(() -> trashTime(restored) == -1L && thumb(trash, file(restored)) == null);

        thumb(trash, file(other)).performClick();
        await(() -> shadowOf(trash).peekNextStartedActivity() != null);
        // The viewer is left without acting; the album must still reload from the trash screen's
        // result.
        back(openNext(PhotoViewAct.class), trash);
        back(trash, album);
        await(() -> thumb(album, file(restored)) != null);
    }

    /** The pager opened from the album shares, trashes and deletes; in trash mode it restores and deletes. */
    @Test
    public void viewerSharesTrashesDeletesAndInTrashModeRestoresAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        // The album order is b, a, c, newest first, and d is already in the trash.
        final CommonUtils.Record a = addPhoto(now - DAY, -1), b = addPhoto(now, -1), c = addPhoto(now - 2 * DAY, -1);
        final CommonUtils.Record d = addPhoto(now - 3 * DAY, now - DAY);
        final PhotoListAct album = openAlbum();
        thumb(album, file(b)).performClick();
        await(() -> shadowOf(album).peekNextStartedActivity() != null);
        final Activity viewer = openNext(PhotoViewAct.class);
        viewer.findViewById(R.id.rightLayoutI).performClick();
        Intent send = shared(viewer);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file(b)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Trashing b moves the pager on to a, so the permanent delete that follows removes a while
        // c stays.
        viewer.findViewById(R.id.rightLayoutII).performClick();
        await(() -> trashTime(b) != -1L && ShadowDialog.getLatestDialog().findViewById(R.id.undo) != null);
        popupMenu(viewer, R.string.file_mng_delete_permanently);
        chooseInDialog(viewer.getString(R.string.delete));
        await(() -> trashTime(a) == null);
        assertFalse(file(a).exists());
        assertEquals(Long.valueOf(-1), trashTime(c));

        // After the viewer returns its result, b no longer shows in the album.
        back(viewer, album);
        await(() -> thumb(album, file(b)) == null);
        popupMenu(album, R.string.file_mng_trash_folder);
        final Activity trash = openNext(PhotoTrashListAct.class);
        await(() -> thumb(trash, file(b)) != null);
        thumb(trash, file(b)).performClick();
        await(() -> shadowOf(trash).peekNextStartedActivity() != null);
        final Activity trashViewer = openNext(PhotoViewAct.class);
        // In trash mode rightLayoutI restores b without a dialog. That leaves d as the only
        // trashed photo, and deleting it finishes the viewer.
        trashViewer.findViewById(R.id.rightLayoutI).performClick();
        await(() -> trashTime(b) == -1L && !ShadowDialog.getLatestDialog().isShowing());
        trashViewer.findViewById(R.id.rightLayoutII).performClick();
        chooseInDialog(trashViewer.getString(R.string.delete));
        await(() -> trashTime(d) == null && trashViewer.isFinishing());
        assertFalse(file(d).exists());
    }

    /** After an undo bar timed out, undoing a later trash puts that photo back where it was. */
    @Test
    public void viewerUndoRestoresTheLatestTrashedPhoto() throws Exception {
        long now = System.currentTimeMillis();
        // The album order is b, a, c; the viewer opens at c, the last page.
        final CommonUtils.Record a = addPhoto(now - DAY, -1), b = addPhoto(now, -1), c = addPhoto(now - 2 * DAY, -1);
        final PhotoListAct album = openAlbum();
        thumb(album, file(c)).performClick();
        await(() -> shadowOf(album).peekNextStartedActivity() != null);
        final Activity viewer = openNext(PhotoViewAct.class);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        viewer.findViewById(R.id.rightLayoutII).performClick();
        await(() -> trashTime(c) != -1L && ShadowDialog.getLatestDialog().findViewById(R.id.undo) != null);
        final android.app.Dialog undo = ShadowDialog.getLatestDialog();
        // Three seconds let the first undo dialog time out with c still trashed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(undo.isShowing());

        // Page 0 is b. Trashing it shows the same dialog again, and undo returns b, giving two
        // pages (b and a) while c stays trashed.
        pager.setCurrentItem(0);
        viewer.findViewById(R.id.rightLayoutII).performClick();
        await(() -> trashTime(b) != -1L && undo.isShowing());
        undo.findViewById(R.id.undo).performClick();
        await(() -> trashTime(b) == -1L && pager.getChildCount() == 2);
        assertTrue(trashTime(c) > 0);
    }

    /** The editor's preview shows the record's photo file. */
    @Test
    public void previewShowsTheRecordPhoto() throws Exception {
        RecordEditAct edit = openDiaperEditor();
        edit.findViewById(R.id.newPic).performClick();
        chooseInDialog(edit.getString(R.string.photo_choose));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A gallery pick gives the record a photo; the preview entry then opens the preview
        // screen.
        File picked = image(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gallery/b.jpg"));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        edit.findViewById(R.id.editPic).performClick();
        chooseInDialog(edit.getString(R.string.photo_preview));
        Activity preview = openNext(PhotoPreViewAct.class);
        String path = preview.getIntent().getStringExtra("imagePath");
        // The preview gets a path inside the photo folder and shows it as a 40x30 bitmap.
        assertTrue(path, path.startsWith(MamaMiaCommon.babyPhotoDir));
        assertTrue(isPicture(bitmap(((ImageView) preview.findViewById(R.id.preview_img)).getDrawable())));
    }
}
