/*
 * Robolectric tests for Database against a real file under the app's files directory. They cover
 * record range and open-timer queries, photo attachment values, per-baby tags, reminders with
 * their change flag, and the change journal replayed into a second database. setUp opens a handle
 * before each test and tearDown closes it.
 */
package com.lorsalix.mamamia;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTest {

    private Database db;

    @Before
    public void setUp() {
        db = open("user/data.db");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Builds a path under the app's files directory; the subfolder keeps the two databases of one
     * test apart.
     */
    private Database open(String name) {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        return new Database(RuntimeEnvironment.getApplication(), new File(dir, name).getPath());
    }

    /**
     * Sleep record lasting 100 ms from its start; done set to false makes it an ongoing timer.
     */
    private CommonUtils.Record record(String babyId, String id, long start, boolean done) {
        CommonUtils.Record r = new CommonUtils.Record(babyId, id, CommonUtils.RecordType.RECORD_SLEEP, start, start + 100);
        r.isDone = done;
        return r;
    }

    @Test
    public void recordsInRangeNewestFirstAndOngoingTimers() {
        // r4 belongs to b2 and only checks that filtering by baby holds.
        db.insertRecord(record("b1", "r1", 1000, true));
        db.insertRecord(record("b1", "r2", 2000, false));
        db.insertRecord(record("b1", "r3", 3000, true));
        db.insertRecord(record("b2", "r4", 2500, false));

        // The range 1500 to 3000 takes r2 at 2000 and r3 at 3000, so the end bound is inclusive,
        // and results come newest start first.
        List<CommonUtils.Record> range = db.getRecords("b1", 1500, 3000);
        assertEquals(2, range.size());
        assertEquals("r3", range.get(0).recordId);
        assertEquals("r2", range.get(1).recordId);

        // Ongoing means not done: only r2, since r4 belongs to another baby.
        List<CommonUtils.Record> ongoing = db.getOngoingRecords("b1");
        assertEquals(1, ongoing.size());
        assertEquals("r2", ongoing.get(0).recordId);

        CommonUtils.Record r2 = db.getRecord("r2");
        r2.isDone = true;
        // Error code 0 means success; marking r2 done leaves b1 with no open timers and doesn't
        // touch b2.
        assertEquals(0, db.updateRecord(r2).getErrorCode());
        assertEquals(0, db.getOngoingRecordCount("b1"));
        assertEquals(1, db.getOngoingRecordCount("b2"));
        // Inserting an existing record id fails with a nonzero code.
        assertTrue(db.insertRecord(record("b1", "r1", 1000, true)).getErrorCode() != 0);
    }

    @Test
    public void attachmentMovesToTrashAndBack() {
        CommonUtils.Record r = record("b1", "r1", 1000, true);
        CommonUtils.Attachment a = new CommonUtils.Attachment();
        a.id = "a1";
        a.path = "/photos/p1.jpg";
        r.photoAttachments = new TreeMap<>();
        // The map value starts at -1, and the test moves it to 5000 and back.
        r.photoAttachments.put(a, -1L);
        db.insertRecord(r);

        db.updatePhotoAttachment("r1", "a1", 5000L);
        // The value set through updatePhotoAttachment comes back with the record, which still has
        // one attachment.
        Map<CommonUtils.Attachment, Long> stored = db.getRecord("r1").photoAttachments;
        assertEquals(1, stored.size());
        assertEquals(Long.valueOf(5000L), stored.values().iterator().next());

        db.updatePhotoAttachment("r1", "a1", -1L);
        // Setting -1 again restores the first value, and the attachment keeps its path.
        assertEquals(Long.valueOf(-1L), db.getRecordAttachments("r1").values().iterator().next());
        assertEquals("/photos/p1.jpg", db.getRecordAttachments("r1").keySet().iterator().next().path);
    }

    @Test
    public void tagsAreKeptPerBabyAndType() {
        int diaper = CommonUtils.RecordType.RECORD_DIAPER.getCode();
        // tagCode holds the baby id; the second "3" for b1 is a duplicate.
        db.insertTag(tag("b1", "3"));
        db.insertTag(tag("b1", "[ wet ]"));
        db.insertTag(tag("b1", "3"));
        db.insertTag(tag("b2", "4"));

        List<CommonUtils.RecordTag> tags = db.getRecordTags("b1", diaper);
        // The duplicate is kept only once, and tags come back in insertion order with labels such
        // as "[ wet ]" unchanged.
        assertEquals(2, tags.size());
        assertEquals("3", tags.get(0).label);
        assertEquals("[ wet ]", tags.get(1).label);
        // Tags are kept per record type, so sleep has none for b1.
        assertTrue(db.getRecordTags("b1", CommonUtils.RecordType.RECORD_SLEEP.getCode()).isEmpty());

        // Deleting b1's diaper tags leaves b2's in place.
        db.deleteTags("b1", diaper);
        assertTrue(db.getRecordTags("b1", diaper).isEmpty());
        assertEquals(1, db.getRecordTags("b2", diaper).size());
    }

    private CommonUtils.RecordTag tag(String babyId, String label) {
        CommonUtils.RecordTag t = new CommonUtils.RecordTag();
        t.tagCode = babyId;
        t.recordType = CommonUtils.RecordType.RECORD_DIAPER;
        t.label = label;
        return t;
    }

    @Test
    public void reminderKeepsItsRepeatRule() {
        CommonUtils.Reminder rm = new CommonUtils.Reminder();
        rm.title = "t1";
        rm.babyId = "b1";
        rm.recordType = CommonUtils.RecordType.RECORD_NURSING;
        // A positive interval rule of 5 must come back with the same interval.
        rm.repeat = new CommonUtils.RepeatRule(5L);
        rm.time = 123456L;
        db.addReminder(rm);

        CommonUtils.Reminder back = db.getReminders("b1").get(0);
        assertEquals(5L, back.repeat.getInterval());
        assertEquals(CommonUtils.RecordType.RECORD_NURSING, back.recordType);
        assertEquals(123456L, back.time);
        // The change flag reads true once after a write and then resets.
        assertTrue(db.isReminderChanged());
        assertFalse(db.isReminderChanged());

        db.deleteReminder("t1");
        // Reminders are deleted and looked up by title; a deletion sets the change flag again.
        assertNull(db.getReminder("t1"));
        assertTrue(db.isReminderChanged());
    }

    @Test
    public void changesAreJournalledAndReplayElsewhere() throws Exception {
        db.insertRecord(record("b1", "r1", 1000, true));
        db.insertRecord(record("b1", "r2", 2000, true));
        db.deleteRecord("r2");

        // The journal holds two inserts and a delete in order; the delete entry carries the record
        // id as its key.
        List<Database.MergeOp> ops = db.getMergeOps();
        assertEquals(3, ops.size());
        assertEquals("records", ops.get(0).table);
        assertEquals(Database.MergeOp.OP_INSERT, ops.get(0).op);
        assertEquals("r1", ops.get(0).key);
        assertEquals(Database.MergeOp.OP_DELETE, ops.get(2).op);
        assertEquals("r2", ops.get(2).key);

        // A second database at another path receives the journal.
        Database other = open("other/data.db");
        try {
            other.applyMergeOps(ops);
            // Replaying insert r1, insert r2 and delete r2 leaves only r1, with its start time.
            assertEquals(1, other.getRecords("b1").size());
            assertEquals(1000L, other.getRecord("r1").startTime);
            // Applied entries are not journalled again in the receiving database.
            assertTrue(other.getMergeOps().isEmpty());
        } finally {
            other.close();
        }

        // Deleting by the id of the last entry clears the whole journal.
        db.deleteMergeOps(ops.get(2).id);
        assertTrue(db.getMergeOps().isEmpty());
    }
}
