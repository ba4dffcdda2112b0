/*
 * Drives the baby profile screens (baby list and editor, roles, teeth, allergies and contacts)
 * under Robolectric, starting each test from a freshly launched MainAct. Screens are opened from
 * MainAct's drawer and followed by hand. next opens the activity the current one started for a
 * result, and back hands a finished screen's result to the one below, closes it and resumes the
 * lower one. Dialogs are answered through ShadowDialog's latest dialog, and list rows are bound
 * straight from the adapter. Assertions check both the Database or PreferenceStore contents and
 * what the screens show afterwards.
 */
package com.lorsalix.mamamia.act;

import static com.lorsalix.mamamia.Launcher.babyId;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITeethView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** Babies and roles, teeth, allergies and contacts, each reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BabyProfileTest {

    /**
     * Built fresh for every test by setUp.
     */
    private MainAct main;
    private Database db;

    @Before
    public void setUp() throws Exception {
        // Binds must be served before the launch so the app's bound services receive real binders.
        Launcher.serveBinds();
        main = Launcher.startMain();
        db = Launcher.db();
    }

    /** Opens the drawer entry with this caption. */
    private Activity menu(int caption) throws Exception {
        menuEntry(main, caption).performClick();
        return next(main);
    }

    /** Opens the screen that the activity started for a result. */
    private static Activity next(Activity from) throws Exception {
        // Only activities started for a result are followed here. Launcher.open creates and
        // resumes the activity, and idle then runs whatever its start posted.
        Activity screen = Launcher.open(shadowOf(from).getNextStartedActivityForResult().intent);
        idle();
        return screen;
    }

    /** The closed screen's result goes back to the one below, which comes to the front again. */
    private static void back(Activity to, Activity from) {
        // Only a screen that has finished itself has a result to hand back.
        assertTrue(from.isFinishing());
        // Robolectric finds the request code from the intent that started the screen, so to's
        // onActivityResult sees the right code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Launcher.close(from);
        ((Instrumentation) ReflectionHelpers.getField(to, "mInstrumentation")).callActivityOnResume(to);
        idle();
    }

    /** Row i of the screen's list, bound as the list binds it. */
    private static View row(Activity screen, int i) {
        idle();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new view that is not one of the list's
        // children. performClick on it therefore reaches only listeners set on the row view, not
        // the list's item-click listener.
        return list.getAdapter().getView(i, null, list);
    }

    private static String rowText(Activity screen, int i) {
        return ((TextView) row(screen, i).findViewById(R.id.name)).getText().toString();
    }

    /** Adds a baby in RegisterInfoAct opened from the list; the new baby becomes current. */
    private void addBaby(Activity list, String name) throws Exception {
        list.findViewById(R.id.rightLayout).performClick();
        Activity info = next(list);
        type(info, R.id.nameEdit, name);
        info.findViewById(R.id.rightLayout).performClick();
        // The info screen has to finish on save, or the assertion in back fails.
        back(list, info);
    }

    private static void chooseFirst(Dialog dialog) {
        choose(dialog, 0);
    }

    private static void choose(Dialog dialog, int position) {
        // The dialog's list is taken to be the first child of bindLayout. The position is also
        // passed as the item id.
        ListView items = (ListView) ((ViewGroup) dialog.findViewById(R.id.bindLayout)).getChildAt(0);
        items.performItemClick(null, position, position);
    }

    /** Picks these values in the picker dialog shown last and applies them. */
    private static void pick(String... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Runs the dialog's posted setup before values are chosen on its picker.
        idle();
        ((UIPickerView) dialog.findViewById(R.id.pickView)).selectValues(values, new boolean[values.length]);
        dialog.findViewById(R.id.apply).performClick();
    }

    /** The avatar's pick and crop, answered as a gallery (a photo file) and a cropper (a square JPEG into EXTRA_OUTPUT) would. */
    private static void pickAndCropAvatar(Activity info, int color) throws Exception {
        info.findViewById(R.id.icon).performClick();
        // Option 1 of the avatar dialog must start an ACTION_PICK, which the next lines check.
        choose(ShadowDialog.getLatestDialog(), 1);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(info.getCacheDir(), "gallery.png");
        // An 800×500 photo filled with one colour, so any region of the crop has that colour.
        BufferedImage taken = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = taken.createGraphics();
        g.setColor(new java.awt.Color(color));
        g.fillRect(0, 0, 800, 500);
        g.dispose();
        ImageIO.write(taken, "png", photo);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // After the pick the app starts a chooser whose EXTRA_INTENT is the crop request.
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(crop.getData().getPath().endsWith(photo.getName()));
        BufferedImage source = ImageIO.read(photo);
        // side is min(800, 500) = 500. The top-left 500×500 square is scaled to the crop's outputX
        // by outputY and written as a JPEG at EXTRA_OUTPUT.
        int side = Math.min(source.getWidth(), source.getHeight());
        BufferedImage square = new BufferedImage(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), BufferedImage.TYPE_INT_RGB);
        g = square.createGraphics();
        g.drawImage(source, 0, 0, square.getWidth(), square.getHeight(), 0, 0, side, side, null);
        g.dispose();
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(square, "jpg", new File(output.getPath()));
        // The reply carries no data, so the app must read the cropped file from the path it gave
        // as EXTRA_OUTPUT.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent());
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 15, to allow for JPEG compression. The message shows
        // the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    @Test
    public void secondBabyAddedAndMadeCurrentAndMainFollows() throws Exception {
        Activity list = menu(R.string.base_info_list);
        addBaby(list, "Mia");
        String mia = babyId();
        addBaby(list, "Leo");
        // The baby added last becomes the current one.
        assertNotEquals(mia, babyId());
        // The name typed into nameEdit is stored in the baby's remark field.
        assertEquals("Leo", db.getBaby(babyId()).remark);

        ListView babies = (ListView) list.findViewById(R.id.listView);
        assertEquals(2, babies.getAdapter().getCount());
        // The test does not rely on row order, so it finds Mia's row by id.
        int miaRow = ((CommonUtils.Baby) babies.getAdapter().getItem(0)).id.equals(mia) ? 0 : 1;
        assertEquals("Mia", ((TextView) row(list, miaRow).findViewById(R.id.name)).getText().toString());
        // Clicking a baby's row makes that baby current.
        row(list, miaRow).performClick();
        assertEquals(mia, babyId());
        back(main, list);
        assertEquals("Mia", ((TextView) main.findViewById(R.id.babyName)).getText().toString());
    }

    @Test
    public void roleSetForABabyStampsNewRecords() throws Exception {
        Activity list = menu(R.string.base_info_list);
        addBaby(list, "Mia");
        View row = row(list, 0);
        // The role area of the row opens a picker dialog.
        row.findViewById(R.id.manager_llayout).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        idle();
        ((UIPickerView) picker.findViewById(R.id.pickView)).selectValues(
                new String[]{list.getString(R.string.role_father)}, new boolean[]{false});
        picker.findViewById(R.id.apply).performClick();
        // The preference stores the fixed value "Father", while the row shows the localized
        // caption.
        assertEquals("Father", PreferenceStore.getInstance().getString(PreferenceStore.getBabyRoleTypeKey(babyId()), "-"));
        assertEquals(list.getString(R.string.role_father), ((TextView) row.findViewById(R.id.manager_tv)).getText().toString());

        // leftLayout closes the list, so back can hand over its result.
        list.findViewById(R.id.leftLayout).performClick();
        back(main, list);

        main.findViewById(R.id.rightLayout).performClick();
        Activity grid = next(main);
        GridView cells = (GridView) grid.findViewById(R.id.gridView);
        int diaper = 0;
        while (!Integer.valueOf(R.string.record_diaper).equals(cells.getAdapter().getItem(diaper))) diaper++;
        cells.performItemClick(null, diaper, diaper);
        // Leaving the record screen through leftLayout is expected to leave exactly one diaper
        // record behind.
        next(grid).findViewById(R.id.leftLayout).performClick();
        idle();
        List<CommonUtils.Record> records = db.getRecords(babyId());
        assertEquals(1, records.size());
        assertEquals(CommonUtils.RecordType.RECORD_DIAPER, records.get(0).type);
        // A new record carries the role set for its baby.
        assertEquals("Father", records.get(0).roleType);
    }

    @Test
    public void babyEditedWithBirthdayBloodTypeAndAvatarShownInTheList() throws Exception {
        Activity list = menu(R.string.base_info_list);
        addBaby(list, "Mia");
        row(list, 0).findViewById(R.id.edit).performClick();
        Activity info = next(list);
        assertEquals("Mia", ((EditText) info.findViewById(R.id.nameEdit)).getText().toString());
        // An empty name is rejected: the screen stays open and shows the name toast.
        type(info, R.id.nameEdit, "");
        info.findViewById(R.id.rightLayout).performClick();
        assertFalse(info.isFinishing());
        assertEquals(info.getString(R.string.base_info_name_alter), ShadowToast.getTextOfLatestToast());
        type(info, R.id.nameEdit, "Mila");
        type(info, R.id.nicknameEdit, "Mi");
        info.findViewById(R.id.genderMale).performClick();
        info.findViewById(R.id.bornLayout).performClick();
        Dialog born = ShadowDialog.getLatestDialog();
        idle();
        Calendar day = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, so only the date part is compared
        // later, through formatDate.
        day.set(2023, Calendar.MAY, 10);
        ((UIPickerView) born.findViewById(R.id.pickerViewI)).setPickedTime(day.getTimeInMillis(), false);
        born.findViewById(R.id.apply).performClick();
        info.findViewById(R.id.bloodLayout).performClick();
        pick("B");
        int green = Color.rgb(20, 200, 40);
        pickAndCropAvatar(info, green);
        info.findViewById(R.id.rightLayout).performClick();
        back(list, info);

        CommonUtils.Baby baby = db.getBaby(babyId());
        assertEquals("Mila", baby.remark);
        assertEquals("Mi", baby.nickname);
        assertEquals(CommonUtils.Gender.MALE, baby.gender);
        assertEquals(CommonUtils.BloodType.B, baby.bloodType);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(baby.birthday);
        assertEquals(CommonUtils.formatDate(day), CommonUtils.formatDate(birthday));
        assertTrue(baby.avatarPath.startsWith(MamaMiaCommon.babyPhotoDir));
        BufferedImage avatar = ImageIO.read(new File(baby.avatarPath));
        // The avatar width is the crop's outputX that pickAndCropAvatar wrote, and (300, 300) is a
        // point inside the green square.
        assertEquals(600, avatar.getWidth());
        assertColor(green, avatar.getRGB(300, 300));
        assertEquals(2, db.getBabies().size()); // the placeholder and Mila, edited, not added
        assertEquals("Mila", rowText(list, 0));
        Bitmap shown = ((BitmapDrawable) row(list, 0).findViewById(R.id.icon).getBackground()).getBitmap();
        // Robolectric's bitmap description names the file the bitmap was decoded from, so this
        // shows the row loads the saved avatar.
        assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains(baby.avatarPath));
    }

    @Test
    public void placeholderBabysRecordsMoveToTheFirstRealBaby() throws Exception {
        // On a fresh start the current baby is a placeholder whose id is MamaMiaCommon.launchTime.
        assertEquals(MamaMiaCommon.launchTime, babyId());
        db.insertRecord(new CommonUtils.Record(MamaMiaCommon.launchTime, "r1", CommonUtils.RecordType.RECORD_DIAPER,
                System.currentTimeMillis(), 0));
        main.findViewById(R.id.babyLayout).performClick();
        Activity info = next(main);
        type(info, R.id.nameEdit, "Mia");
        info.findViewById(R.id.rightLayout).performClick();
        // Saving the first real baby asks for confirmation in a dialog before the screen finishes.
        assertFalse(info.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        back(main, info);

        String mia = babyId();
        assertNotEquals(MamaMiaCommon.launchTime, mia);
        // The placeholder's record now belongs to the new baby, and none is left under the
        // placeholder id.
        assertEquals(mia, db.getRecord("r1").babyId);
        assertTrue(db.getRecords(MamaMiaCommon.launchTime).isEmpty());
        assertEquals("Mia", ((TextView) main.findViewById(R.id.babyName)).getText().toString());
    }

    @Test
    public void toothEruptionAndSheddingDatesSavedAndShownAgainAndReferenceAgesToggle() throws Exception {
        Activity teeth = menu(R.string.act_teeth);
        // Selecting the first tooth shows its dates, still unset at this point.
        teeth.findViewById(R.id.teeth1).performClick();
        idle();
        assertEquals(teeth.getString(R.string.not_set_yet), ((TextView) teeth.findViewById(R.id.grow)).getText().toString());
        teeth.findViewById(R.id.rowI).performClick();
        idle();
        // Applying the dialog unchanged saves its default date as the eruption time.
        ShadowDialog.getLatestDialog().findViewById(R.id.apply).performClick();
        UITeethView.ToothEntry tooth = db.getTooth(babyId(), 0);
        assertNotEquals(UITeethView.NO_TIME, tooth.growTime);
        // Only the eruption row was set, so the shedding time is still NO_TIME.
        assertEquals(UITeethView.NO_TIME, tooth.drawTime);
        teeth.findViewById(R.id.rowII).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.apply).performClick();
        tooth = db.getTooth(babyId(), 0);
        assertNotEquals(UITeethView.NO_TIME, tooth.drawTime);
        // The saved times are kept so their formatted dates can be compared after the screen is
        // reopened.
        Calendar grown = Calendar.getInstance(), shed = Calendar.getInstance();
        grown.setTimeInMillis(tooth.growTime);
        shed.setTimeInMillis(tooth.drawTime);

        View ref = teeth.findViewById(R.id.teeth_time_shangZhongQieYa);
        // Reference ages stay hidden until check1 is ticked.
        assertEquals(View.INVISIBLE, ref.getVisibility());
        teeth.findViewById(R.id.check1).performClick();
        assertEquals(View.VISIBLE, ref.getVisibility());
        teeth.findViewById(R.id.leftLayout).performClick();
        back(main, teeth);

        teeth = menu(R.string.act_teeth);
        // Another reference label is visible after reopening, so the toggle is kept and applies to
        // the labels as a group.
        assertEquals(View.VISIBLE, teeth.findViewById(R.id.teeth_time_xiaDiErMoYa).getVisibility());
        teeth.findViewById(R.id.teeth1).performClick();
        idle();
        assertEquals(CommonUtils.formatDate(grown), ((TextView) teeth.findViewById(R.id.grow)).getText().toString());
        assertEquals(CommonUtils.formatDate(shed), ((TextView) teeth.findViewById(R.id.draw)).getText().toString());
    }

    @Test
    public void allergyAddedEditedAndDeleted() throws Exception {
        Activity list = menu(R.string.act_allergies);
        // With no allergy saved, the list shows an example row.
        assertEquals(list.getString(R.string.example_allergic), rowText(list, 0));
        row(list, 0).performClick();
        Activity example = next(list);
        // The example opens read-only: there is no save button and the title cannot be edited.
        assertEquals(View.INVISIBLE, example.findViewById(R.id.rightLayout).getVisibility());
        assertFalse(example.findViewById(R.id.title).isEnabled());

        list.findViewById(R.id.rightLayout).performClick();
        Activity edit = next(list);
        // Saving with an empty title is rejected with a toast, and the screen stays open.
        edit.findViewById(R.id.rightLayout).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.allergic_title_check_toast), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.title, "Peanut");
        type(edit, R.id.tag, "rash");
        edit.findViewById(R.id.rightLayout).performClick();
        back(list, edit);
        assertEquals("Peanut", rowText(list, 0));

        row(list, 0).performClick();
        edit = next(list);
        assertEquals("rash", ((EditText) edit.findViewById(R.id.tag)).getText().toString());
        type(edit, R.id.title, "Peanuts");
        edit.findViewById(R.id.rightLayout).performClick();
        back(list, edit);
        assertEquals("Peanuts", rowText(list, 0));
        // Editing changed the one saved allergy and did not add a second one.
        assertEquals(1, db.getAllergies(babyId()).size());

        row(list, 0).performClick();
        edit = next(list);
        edit.findViewById(R.id.delete).performClick();
        // The first option of the delete dialog confirms the deletion.
        chooseFirst(ShadowDialog.getLatestDialog());
        back(list, edit);
        assertTrue(db.getAllergies(babyId()).isEmpty());
        // Once the last allergy is gone the example row comes back.
        assertEquals(list.getString(R.string.example_allergic), rowText(list, 0));
    }

    @Test
    public void contactReadOnlyUntilEditAddedEditedAndDeleted() throws Exception {
        Activity list = menu(R.string.act_contacts);
        assertEquals(list.getString(R.string.example_contact), rowText(list, 0));

        list.findViewById(R.id.rightLayout).performClick();
        Activity edit = next(list);
        // A new contact opens ready for editing, and rightIcon saves it.
        assertTrue(edit.findViewById(R.id.name).isEnabled());
        edit.findViewById(R.id.rightIcon).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.contact_name_check_toast), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.name, "Dr. Li");
        type(edit, R.id.phone, "555");
        edit.findViewById(R.id.rightIcon).performClick();
        back(list, edit);
        assertEquals("Dr. Li", rowText(list, 0));

        row(list, 0).performClick();
        edit = next(list);
        // An existing contact opens read-only until rightText switches it to editing.
        assertFalse(edit.findViewById(R.id.name).isEnabled());
        assertEquals("555", ((EditText) edit.findViewById(R.id.phone)).getText().toString());
        edit.findViewById(R.id.rightText).performClick();
        assertTrue(edit.findViewById(R.id.name).isEnabled());
        type(edit, R.id.name, "Dr. Wang");
        edit.findViewById(R.id.rightIcon).performClick();
        back(list, edit);
        assertEquals("Dr. Wang", rowText(list, 0));
        // The edit replaced the saved contact and did not add another one.
        assertEquals(1, db.getContacts(babyId()).size());

        row(list, 0).performClick();
        edit = next(list);
        edit.findViewById(R.id.delete).performClick();
        chooseFirst(ShadowDialog.getLatestDialog());
        back(list, edit);
        assertTrue(db.getContacts(babyId()).isEmpty());
        // After the deletion the example row shows again.
        assertEquals(list.getString(R.string.example_contact), rowText(list, 0));
    }
}
