/*
 * Stores babies and their timed records, photo attachments, tags, reminders, allergies, contacts
 * and teeth in SQLite, beside three bookkeeping tables: pictures (a sync state per picture file
 * name), meta (string flags and patch names) and merge_ops. Local writes to the eight keyed tables
 * go through put or remove, which change the row and then call journal to store a JSON snapshot of
 * it in the same transaction. Sync reads that journal with getMergeOps and trims it with
 * deleteMergeOps, while applyMergeOps writes incoming changes directly without journalling them.
 * Every public method is synchronized on the instance, and private helpers assume that lock is
 * already held.
 */
package com.lorsalix.mamamia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorsalix.mamamia.uiCustomVs.view.other.UITeethView;
import com.lorsalix.mamamia.util.TagManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user's data in one SQLite file. Every change to a synced table is also written to the
 * merge_ops journal, from which cloud sync builds its patches.
 */
public class Database {

    /**
     * Returned only by saveBaby; the record methods report through Result instead.
     */
    public enum SaveResult {
        SUCCESS, FAILED
    }

    /** Result of insertRecord/updateRecord/deleteRecord; error code 0 means success. */
    public static class Result {
        /**
         * OK, ERROR and NOT_FOUND are the only codes this class creates: NOT_FOUND when
         * updateRecord or deleteRecord match no row, ERROR on a failed insert or any caught
         * exception.
         */
        public static final int OK = 0;
        public static final int ERROR = 1;
        public static final int NOT_FOUND = 2;

        private final int errorCode;

        /**
         * Package-private, so outside code can read a Result but not build one.
         */
        Result(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /** One journalled change: the table, the operation, the row key and the row as JSON. */
    public static class MergeOp {
        /**
         * Stored as the op column of merge_ops. put returns OP_UPDATE or OP_INSERT to tell its
         * caller which write it made.
         */
        public static final int OP_INSERT = 0;
        public static final int OP_UPDATE = 1;
        public static final int OP_DELETE = 2;

        /**
         * The merge_ops _id. It grows with each journal entry, so it orders entries and serves as
         * the cutoff for deleteMergeOps.
         */
        public long id;
        /**
         * A table name; applyMergeOps skips any table that has no KEY_COLUMNS entry.
         */
        public String table;
        public int op;
        /**
         * The key column values joined with "|" in KEY_COLUMNS order, e.g. "b1|3" for tooth 3 of
         * baby b1.
         */
        public String key;
        /** Whole row for inserts and updates, key columns for deletes. */
        public String data;
        /**
         * Wall-clock milliseconds when the entry was journalled.
         */
        public long time;
    }

    /**
     * These names are both SQL table names and the keys of KEY_COLUMNS, so renaming one changes
     * the journal's tbl values too.
     */
    static final String T_BABIES = "babies";
    static final String T_RECORDS = "records";
    static final String T_ATTACHMENTS = "attachments";
    static final String T_TAGS = "tags";
    static final String T_REMINDERS = "reminders";
    static final String T_ALLERGIES = "allergies";
    static final String T_CONTACTS = "contacts";
    static final String T_TEETH = "teeth";

    /**
     * Columns that identify one row of each synced table; each list equals that table's primary
     * key in createTables. keyOf, keyFrom, journal and applyMergeOps all rely on it, and pictures
     * and meta are absent, so they are never journalled.
     */
    private static final Map<String, String[]> KEY_COLUMNS = new HashMap<>();

    static {
        // The array order is the order of keyOf's varargs and of the parts of a journal row_key.
        KEY_COLUMNS.put(T_BABIES, new String[]{"id"});
        KEY_COLUMNS.put(T_RECORDS, new String[]{"record_id"});
        KEY_COLUMNS.put(T_ATTACHMENTS, new String[]{"record_id", "attachment_id"});
        KEY_COLUMNS.put(T_TAGS, new String[]{"baby_id", "record_type", "label"});
        KEY_COLUMNS.put(T_REMINDERS, new String[]{"title"});
        KEY_COLUMNS.put(T_ALLERGIES, new String[]{"name"});
        KEY_COLUMNS.put(T_CONTACTS, new String[]{"id"});
        KEY_COLUMNS.put(T_TEETH, new String[]{"baby_id", "tooth_index"});
    }

    // picture states: stored here only, to be uploaded, present in the cloud and here, present in
    // the cloud only, to be deleted here, to be deleted in the cloud
    private static final int PIC_LOCAL = 0;
    /**
     * The numbers also appear as literals in the SQL filters of getPictureNames and the other name
     * lists, so a change to a value has to be made in those strings as well.
     */
    private static final int PIC_SYNCED = 1;
    private static final int PIC_CLOUD = 2;
    private static final int PIC_LOCAL_DELETE = 3;
    private static final int PIC_CLOUD_DELETE = 4;

    /**
     * getPatchName appends its argument, so which = 1 reads the key "patch_name_1".
     */
    private static final String META_PATCH_NAME = "patch_name_";
    /**
     * Holds "1" or "0"; an unset key reads as false.
     */
    private static final String META_FULL_UPLOAD = "full_upload";
    /**
     * Set to "1" by every reminder write, local or applied from the cloud, and cleared by
     * isReminderChanged.
     */
    private static final String META_REMINDER_CHANGED = "reminder_changed";

    private final String path;
    /**
     * Opened once in the constructor; close ends it and nothing here reopens it.
     */
    private SQLiteDatabase db;
    /**
     * Copied into role_type by insertRecord only; updateRecord keeps whatever the passed record
     * holds.
     */
    private String role = "Mother";

    /**
     * Creates missing parent directories first, since openOrCreateDatabase does not create them,
     * then ensures the schema exists.
     */
    public Database(Context context, String dbFilePath) {
        this.path = dbFilePath;
        File parent = new File(dbFilePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
        createTables();
    }

    /**
     * IF NOT EXISTS lets this run on every open without touching data; it also means an existing
     * table keeps the columns it was created with.
     */
    private void createTables() {
        db.execSQL("CREATE TABLE IF NOT EXISTS babies (id TEXT PRIMARY KEY, name TEXT, nickname TEXT, remark TEXT,"
                + " avatar_path TEXT, birthday INTEGER, gender TEXT, blood_type TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS records (record_id TEXT PRIMARY KEY, baby_id TEXT, type INTEGER,"
                + " start_time INTEGER, end_time INTEGER, pause_time TEXT, value REAL, lr_value TEXT, lr_duration TEXT,"
                + " unit_side INTEGER, tag TEXT, note TEXT, is_done INTEGER, is_taggable INTEGER, measure TEXT,"
                + " role_type TEXT, local_id INTEGER)");
        // Serves the record queries, which all filter by baby_id and sort by start_time.
        db.execSQL("CREATE INDEX IF NOT EXISTS records_baby ON records (baby_id, start_time)");
        db.execSQL("CREATE TABLE IF NOT EXISTS attachments (record_id TEXT, attachment_id TEXT, path TEXT,"
                + " trash_time INTEGER, PRIMARY KEY (record_id, attachment_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS tags (baby_id TEXT, record_type INTEGER, label TEXT,"
                + " PRIMARY KEY (baby_id, record_type, label))");
        db.execSQL("CREATE TABLE IF NOT EXISTS reminders (title TEXT PRIMARY KEY, baby_id TEXT, record_type INTEGER,"
                + " repeat INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS allergies (name TEXT PRIMARY KEY, baby_id TEXT, description TEXT,"
                + " remark TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id TEXT PRIMARY KEY, baby_id TEXT, name TEXT, phone TEXT,"
                + " email TEXT, address TEXT, summary TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS teeth (baby_id TEXT, tooth_index INTEGER, grow_time INTEGER,"
                + " draw_time INTEGER, PRIMARY KEY (baby_id, tooth_index))");
        // Keyed by the file name alone, not the full path; state is one of the PIC_ values.
        db.execSQL("CREATE TABLE IF NOT EXISTS pictures (name TEXT PRIMARY KEY, state INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT keeps ids rising and never reuses them, so ORDER BY _id is journal order
        // and an upper id bound is a safe cutoff.
        db.execSQL("CREATE TABLE IF NOT EXISTS merge_ops (_id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT, op INTEGER,"
                + " row_key TEXT, data TEXT, time INTEGER)");
    }

    public synchronized void close() {
        // The isOpen check makes a second close a no-op.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /** Path of the database file, for the whole-file upload. */
    public String getPath() {
        return path;
    }

    // ---------------------------------------------------------------- babies

    public synchronized List<CommonUtils.Baby> getBabies() {
        List<CommonUtils.Baby> list = new ArrayList<>();
        // rowid order stays stable across edits because put changes existing rows with UPDATE
        // rather than delete-and-insert.
        Cursor c = db.rawQuery("SELECT * FROM babies ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                list.add(readBaby(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized CommonUtils.Baby getBaby(String id) {
        Cursor c = db.rawQuery("SELECT * FROM babies WHERE id = ?", new String[]{id});
        try {
            // id is the primary key, so there is at most one row; null when the id is unknown.
            return c.moveToFirst() ? readBaby(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized int getBabyCount() {
        return count("SELECT COUNT(*) FROM babies", null);
    }

    /**
     * Enum fields are stored by name() and read back with valueOf in readBaby. The tags, the baby
     * row and their journal entries all sit in one transaction; saveTag opens a nested one, and a
     * failure anywhere rolls all of them back.
     */
    public synchronized SaveResult saveBaby(CommonUtils.Baby baby) {
        ContentValues v = new ContentValues();
        v.put("id", baby.id);
        v.put("name", baby.name);
        v.put("nickname", baby.nickname);
        v.put("remark", baby.remark);
        v.put("avatar_path", baby.avatarPath);
        v.put("birthday", baby.birthday);
        v.put("gender", baby.gender == null ? null : baby.gender.name());
        v.put("blood_type", baby.bloodType == null ? null : baby.bloodType.name());
        db.beginTransaction();
        try {
            // a new baby starts with the built-in tags of each tagged type, the set RecordTagAct restores
            for (int strId : getBaby(baby.id) == null ? CommonUtils.recordTagNames : new int[0]) {
                for (int id : TagManager.getInstance().getTagIds(strId)) {
                    CommonUtils.RecordTag tag = new CommonUtils.RecordTag();
                    tag.tagCode = baby.id;
                    tag.recordType = CommonUtils.recordTypeFromStringId(strId);
                    // The label stored is the numeric id from TagManager as text, e.g. "5".
                    tag.label = String.valueOf(id);
                    saveTag(tag);
                }
            }
            // Written after the tags, so the baby's journal entry follows its tag inserts.
            put(T_BABIES, v, true);
            db.setTransactionSuccessful();
            return SaveResult.SUCCESS;
        } catch (Exception e) {
            Logger.error("Database", "saveBaby: " + e.getMessage());
            return SaveResult.FAILED;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * valueOf throws for a stored name that no longer matches a constant; nickname is set
     * separately because the constructor does not take it.
     */
    private CommonUtils.Baby readBaby(Cursor c) {
        String gender = str(c, "gender");
        String bloodType = str(c, "blood_type");
        CommonUtils.Baby baby = new CommonUtils.Baby(str(c, "id"), str(c, "name"), str(c, "avatar_path"),
                gender == null ? null : CommonUtils.Gender.valueOf(gender),
                bloodType == null ? null : CommonUtils.BloodType.valueOf(bloodType),
                lng(c, "birthday"), str(c, "remark"));
        baby.nickname = str(c, "nickname");
        return baby;
    }

    /** The role name stamped on records inserted from now on. */
    public synchronized void setRole(String role) {
        // Takes effect on the next insertRecord; records already stored keep their role.
        this.role = role;
    }

    // ---------------------------------------------------------------- records

    public synchronized List<CommonUtils.Record> getRecords(String babyId) {
        // All record reads share queryRecordList, so results come newest start_time first with
        // attachments filled in.
        return queryRecordList("baby_id = ?", new String[]{babyId});
    }

    public synchronized List<CommonUtils.Record> getRecords(String babyId, int typeCode) {
        return queryRecordList("baby_id = ? AND type = ?", new String[]{babyId, String.valueOf(typeCode)});
    }

    /** Records of the baby whose start time lies in [start, end]. */
    public synchronized List<CommonUtils.Record> getRecords(String babyId, long start, long end) {
        // Both bounds are inclusive: with start 1000 and end 2000, a record that starts at 2000 is
        // returned.
        return queryRecordList("baby_id = ? AND start_time >= ? AND start_time <= ?",
                new String[]{babyId, String.valueOf(start), String.valueOf(end)});
    }

    /** Running timers of the baby: records not done yet. */
    public synchronized List<CommonUtils.Record> getOngoingRecords(String babyId) {
        return queryRecordList("baby_id = ? AND is_done = 0", new String[]{babyId});
    }

    public synchronized int getOngoingRecordCount(String babyId) {
        // Counts the same rows getOngoingRecords returns, without loading them.
        return count("SELECT COUNT(*) FROM records WHERE baby_id = ? AND is_done = 0", new String[]{babyId});
    }

    public synchronized CommonUtils.Record getRecord(String recordId) {
        // record_id is the primary key, so the list has at most one element.
        List<CommonUtils.Record> list = queryRecordList("record_id = ?", new String[]{recordId});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Type and start time of every record of the baby, newest first. */
    public synchronized List<CommonUtils.RecordDefaults> queryRecords(String babyId) {
        // Reads only two columns and loads no attachments, so it is lighter than getRecords.
        List<CommonUtils.RecordDefaults> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, start_time FROM records WHERE baby_id = ? ORDER BY start_time DESC",
                new String[]{babyId});
        try {
            while (c.moveToNext()) {
                CommonUtils.RecordDefaults d = new CommonUtils.RecordDefaults();
                d.recordType = CommonUtils.recordTypeFromCode(c.getInt(0));
                d.startTime = c.getLong(1);
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Mutates the caller's record: roleType comes from setRole and localId from the clock. The
     * record's journal entry comes before its attachments' entries, so a replay meets the record
     * first.
     */
    public synchronized Result insertRecord(CommonUtils.Record record) {
        db.beginTransaction();
        try {
            record.roleType = role;
            record.localId = System.currentTimeMillis();
            // insert reports failure as -1 instead of throwing, e.g. for a duplicate record_id;
            // the early return skips setTransactionSuccessful, so nothing is kept.
            if (db.insert(T_RECORDS, null, recordValues(record)) == -1) {
                return new Result(Result.ERROR);
            }
            journal(T_RECORDS, MergeOp.OP_INSERT, keyOf(T_RECORDS, record.recordId));
            writeAttachments(record.recordId, record.photoAttachments);
            db.setTransactionSuccessful();
            return new Result(Result.OK);
        } catch (Exception e) {
            Logger.error("Database", "insertRecord: " + e.getMessage());
            return new Result(Result.ERROR);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Refreshes localId but keeps roleType from the passed record. If no row has the id, NOT_FOUND
     * is returned and the transaction rolls back, so attachments are not touched.
     */
    public synchronized Result updateRecord(CommonUtils.Record record) {
        db.beginTransaction();
        try {
            record.localId = System.currentTimeMillis();
            if (db.update(T_RECORDS, recordValues(record), "record_id = ?", new String[]{record.recordId}) == 0) {
                return new Result(Result.NOT_FOUND);
            }
            journal(T_RECORDS, MergeOp.OP_UPDATE, keyOf(T_RECORDS, record.recordId));
            // Reconciles stored attachments with the record's map: missing ones are removed, new
            // or changed ones are written.
            writeAttachments(record.recordId, record.photoAttachments);
            db.setTransactionSuccessful();
            return new Result(Result.OK);
        } catch (Exception e) {
            Logger.error("Database", "updateRecord: " + e.getMessage());
            return new Result(Result.ERROR);
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the record and its attachments. */
    public synchronized Result deleteRecord(String recordId) {
        db.beginTransaction();
        try {
            // Attachments go first so each gets its own journalled delete and picture-state
            // change. If the record row then turns out to be absent, returning NOT_FOUND rolls
            // those deletes back too.
            for (CommonUtils.Attachment a : readAttachments(recordId).keySet()) {
                removeAttachment(recordId, a.id);
            }
            if (remove(T_RECORDS, keyOf(T_RECORDS, recordId)) == 0) {
                return new Result(Result.NOT_FOUND);
            }
            db.setTransactionSuccessful();
            return new Result(Result.OK);
        } catch (Exception e) {
            Logger.error("Database", "deleteRecord: " + e.getMessage());
            return new Result(Result.ERROR);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * type must be non-null; a null type throws here and the record methods turn that into ERROR.
     * Booleans are stored as 0 or 1.
     */
    private ContentValues recordValues(CommonUtils.Record r) {
        ContentValues v = new ContentValues();
        v.put("record_id", r.recordId);
        v.put("baby_id", r.babyId);
        v.put("type", r.type.getCode());
        v.put("start_time", r.startTime);
        v.put("end_time", r.endTime);
        v.put("pause_time", r.pauseTime);
        v.put("value", r.value);
        v.put("lr_value", r.lrValue);
        v.put("lr_duration", r.lrDuration);
        v.put("unit_side", r.unitSide);
        v.put("tag", r.tag);
        v.put("note", r.note);
        v.put("is_done", r.isDone ? 1 : 0);
        v.put("is_taggable", r.isTaggable ? 1 : 0);
        v.put("measure", r.measure);
        v.put("role_type", r.roleType);
        v.put("local_id", r.localId);
        return v;
    }

    /**
     * where is pasted into the SQL, so callers pass only fixed text with ? placeholders. One query
     * loads the records and a second loads all their attachments at once, attaching each to its
     * record through byId.
     */
    private List<CommonUtils.Record> queryRecordList(String where, String[] args) {
        List<CommonUtils.Record> list = new ArrayList<>();
        Map<String, CommonUtils.Record> byId = new HashMap<>();
        Cursor c = db.rawQuery("SELECT * FROM records WHERE " + where + " ORDER BY start_time DESC", args);
        try {
            while (c.moveToNext()) {
                CommonUtils.Record r = new CommonUtils.Record();
                r.recordId = str(c, "record_id");
                r.babyId = str(c, "baby_id");
                r.type = CommonUtils.recordTypeFromCode(c.getInt(c.getColumnIndexOrThrow("type")));
                r.startTime = lng(c, "start_time");
                r.endTime = lng(c, "end_time");
                r.pauseTime = str(c, "pause_time");
                r.value = c.getFloat(c.getColumnIndexOrThrow("value"));
                r.lrValue = str(c, "lr_value");
                r.lrDuration = str(c, "lr_duration");
                r.unitSide = c.getInt(c.getColumnIndexOrThrow("unit_side"));
                r.tag = str(c, "tag");
                r.note = str(c, "note");
                r.isDone = lng(c, "is_done") != 0;
                r.isTaggable = lng(c, "is_taggable") != 0;
                r.measure = str(c, "measure");
                r.roleType = str(c, "role_type");
                r.localId = lng(c, "local_id");
                // Each record gets its own empty map, so a record without attachments has an empty
                // map, not null. TreeMap orders the keys by Attachment's natural ordering.
                r.photoAttachments = new TreeMap<>();
                list.add(r);
                byId.put(r.recordId, r);
            }
        } finally {
            c.close();
        }
        // With no records the attachment query is skipped, as it could find nothing.
        if (list.isEmpty()) {
            return list;
        }
        // The subquery repeats the same where text, so the same args array binds to its
        // placeholders in the same order.
        Cursor a = db.rawQuery("SELECT * FROM attachments WHERE record_id IN (SELECT record_id FROM records WHERE "
                + where + ")", args);
        try {
            while (a.moveToNext()) {
                CommonUtils.Record r = byId.get(str(a, "record_id"));
                // Skips an attachment whose record_id is not among the records loaded.
                if (r != null) {
                    r.photoAttachments.put(readAttachment(a), lng(a, "trash_time"));
                }
            }
        } finally {
            a.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- attachments

    /** Attachments of the record with their trash time (-1 = not in the trash). */
    public synchronized Map<CommonUtils.Attachment, Long> getRecordAttachments(String recordId) {
        return readAttachments(recordId);
    }

    /** Makes the stored attachments of the record equal to the given map. */
    public synchronized void updatePhotoAttachments(String recordId, Map<CommonUtils.Attachment, Long> attachments) {
        db.beginTransaction();
        try {
            writeAttachments(recordId, attachments);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Moves an attachment to the trash (trashTime = ms) or restores it (trashTime = -1). */
    public synchronized void updatePhotoAttachment(String recordId, String attachmentId, long trashTime) {
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("trash_time", trashTime);
            if (db.update(T_ATTACHMENTS, v, "record_id = ? AND attachment_id = ?",
                    new String[]{recordId, attachmentId}) > 0) {
                journal(T_ATTACHMENTS, MergeOp.OP_UPDATE, keyOf(T_ATTACHMENTS, recordId, attachmentId));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Journals the delete and updates the picture state through removeAttachment.
     */
    public synchronized void deleteAttachment(String recordId, String attachmentId) {
        db.beginTransaction();
        try {
            removeAttachment(recordId, attachmentId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Map<CommonUtils.Attachment, Long> readAttachments(String recordId) {
        // Keyed by Attachment, so two rows equal under Attachment's ordering would keep only the
        // last one read.
        Map<CommonUtils.Attachment, Long> map = new TreeMap<>();
        Cursor c = db.rawQuery("SELECT * FROM attachments WHERE record_id = ?", new String[]{recordId});
        try {
            while (c.moveToNext()) {
                map.put(readAttachment(c), lng(c, "trash_time"));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * Fills only id and path; trash_time is read by the caller.
     */
    private CommonUtils.Attachment readAttachment(Cursor c) {
        CommonUtils.Attachment a = new CommonUtils.Attachment();
        a.id = str(c, "attachment_id");
        a.path = str(c, "path");
        return a;
    }

    /**
     * Diffs by attachment id: stored ids absent from the map are removed, new ids are inserted and
     * existing ones rewritten only if their path or trash time changed. A null map removes every
     * stored attachment. Example: stored {a1: p, -1}, given {a1: p, 900; a2: q, null} gives an
     * update of a1, an insert of a2 with trash -1, and q's file name registered as PIC_LOCAL.
     */
    private void writeAttachments(String recordId, Map<CommonUtils.Attachment, Long> attachments) {
        Map<String, Map.Entry<CommonUtils.Attachment, Long>> wanted = new HashMap<>();
        if (attachments != null) {
            for (Map.Entry<CommonUtils.Attachment, Long> e : attachments.entrySet()) {
                // If two entries share an id, the one iterated later wins.
                wanted.put(e.getKey().id, e);
            }
        }
        Map<String, Map.Entry<CommonUtils.Attachment, Long>> stored = new HashMap<>();
        for (Map.Entry<CommonUtils.Attachment, Long> e : readAttachments(recordId).entrySet()) {
            stored.put(e.getKey().id, e);
            if (!wanted.containsKey(e.getKey().id)) {
                removeAttachment(recordId, e.getKey().id);
            }
        }
        for (Map.Entry<CommonUtils.Attachment, Long> e : wanted.values()) {
            // A null trash time means not in the trash and is stored as -1.
            long trash = e.getValue() == null ? -1L : e.getValue();
            Map.Entry<CommonUtils.Attachment, Long> old = stored.get(e.getKey().id);
            // trash is a primitive long, so the stored Long is unboxed and compared by value. An
            // unchanged attachment is skipped so no journal entry is written for it.
            if (old != null && old.getValue() == trash && TextUtils.equals(old.getKey().path, e.getKey().path)) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("record_id", recordId);
            v.put("attachment_id", e.getKey().id);
            v.put("path", e.getKey().path);
            v.put("trash_time", trash);
            // Only a newly inserted attachment registers its file, and addPicture keeps any state
            // a known name already has.
            if (put(T_ATTACHMENTS, v, true) == MergeOp.OP_INSERT) {
                addPicture(fileName(e.getKey().path), PIC_LOCAL);
            }
        }
    }

    /**
     * The path is read before the delete because the row is gone afterwards, and the picture row
     * is changed only when an attachment was actually deleted.
     */
    private void removeAttachment(String recordId, String attachmentId) {
        String name = null;
        Cursor c = db.rawQuery("SELECT path FROM attachments WHERE record_id = ? AND attachment_id = ?",
                new String[]{recordId, attachmentId});
        try {
            if (c.moveToFirst()) {
                name = fileName(c.getString(0));
            }
        } finally {
            c.close();
        }
        if (remove(T_ATTACHMENTS, keyOf(T_ATTACHMENTS, recordId, attachmentId)) > 0 && name != null) {
            // a picture never uploaded is forgotten; any other is deleted from the cloud
            if (pictureState(name) == PIC_LOCAL) {
                db.delete("pictures", "name = ?", new String[]{name});
            } else {
                setPictureState(name, PIC_CLOUD_DELETE);
            }
        }
    }

    /**
     * Gives the last path element, e.g. "photos/x.jpg" gives "x.jpg", or null for a null or empty
     * path. Pictures are keyed by this name, so two paths ending in the same name share one
     * pictures row.
     */
    private static String fileName(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return new File(path).getName();
    }

    // ---------------------------------------------------------------- tags

    public synchronized List<CommonUtils.RecordTag> getRecordTags(String babyId, int typeCode) {
        List<CommonUtils.RecordTag> list = new ArrayList<>();
        // rowid order is the order in which the tags were added.
        Cursor c = db.rawQuery("SELECT label FROM tags WHERE baby_id = ? AND record_type = ? ORDER BY rowid",
                new String[]{babyId, String.valueOf(typeCode)});
        try {
            while (c.moveToNext()) {
                CommonUtils.RecordTag t = new CommonUtils.RecordTag();
                t.tagCode = babyId;
                t.recordType = CommonUtils.recordTypeFromCode(typeCode);
                t.label = c.getString(0);
                list.add(t);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertTag(CommonUtils.RecordTag tag) {
        // Adding a tag that already exists changes nothing and is not journalled again.
        saveTag(tag);
    }

    /** Drops the tag from the baby's tags for that type (TagManager.setTagLabel, as RecordTagAct deletes a tag). */
    public synchronized void updateTag(CommonUtils.RecordTag tag) {
        // Matches on the tag's current label; if no row matches, nothing is deleted and nothing
        // journalled.
        ContentValues key = new ContentValues();
        key.put("baby_id", tag.tagCode);
        key.put("record_type", tag.recordType.getCode());
        key.put("label", tag.label);
        remove(T_TAGS, key);
    }

    /**
     * For tags the key columns are the whole row, so the same values serve as the row and as the
     * journal key.
     */
    private void saveTag(CommonUtils.RecordTag tag) {
        ContentValues v = new ContentValues();
        v.put("baby_id", tag.tagCode);
        v.put("record_type", tag.recordType.getCode());
        v.put("label", tag.label);
        db.beginTransaction();
        try {
            // CONFLICT_IGNORE keeps the existing row on a duplicate key; the journal entry is
            // written only when the call does not return -1.
            if (db.insertWithOnConflict(T_TAGS, null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                journal(T_TAGS, MergeOp.OP_INSERT, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the labels first, then deletes row by row, so each tag gets its own journalled delete
     * rather than one bulk delete without entries.
     */
    public synchronized void deleteTags(String babyId, int typeCode) {
        db.beginTransaction();
        try {
            for (CommonUtils.RecordTag t : getRecordTags(babyId, typeCode)) {
                ContentValues key = new ContentValues();
                key.put("baby_id", babyId);
                key.put("record_type", typeCode);
                key.put("label", t.label);
                remove(T_TAGS, key);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- reminders

    public synchronized List<CommonUtils.Reminder> getReminders(String babyId) {
        List<CommonUtils.Reminder> list = new ArrayList<>();
        // Sorted by the reminder time, earliest first.
        Cursor c = db.rawQuery("SELECT * FROM reminders WHERE baby_id = ? ORDER BY time", new String[]{babyId});
        try {
            while (c.moveToNext()) {
                list.add(readReminder(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized CommonUtils.Reminder getReminder(String title) {
        // title is the primary key, across all babies.
        Cursor c = db.rawQuery("SELECT * FROM reminders WHERE title = ?", new String[]{title});
        try {
            return c.moveToFirst() ? readReminder(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Same upsert as updateReminder: adding with an existing title overwrites that reminder,
     * whichever baby it belonged to.
     */
    public synchronized void addReminder(CommonUtils.Reminder reminder) {
        saveReminder(reminder);
    }

    public synchronized void updateReminder(CommonUtils.Reminder reminder) {
        saveReminder(reminder);
    }

    /**
     * The changed flag is set only when a row was really deleted.
     */
    public synchronized void deleteReminder(String title) {
        db.beginTransaction();
        try {
            if (remove(T_REMINDERS, keyOf(T_REMINDERS, title)) > 0) {
                setMeta(META_REMINDER_CHANGED, "1");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** True once after reminders were changed; reading clears the flag. */
    public synchronized boolean isReminderChanged() {
        // Read-and-clear, so the first caller after a change gets true and later ones false until
        // the next change.
        boolean changed = "1".equals(getMeta(META_REMINDER_CHANGED));
        if (changed) {
            setMeta(META_REMINDER_CHANGED, "0");
        }
        return changed;
    }

    /**
     * A null record type is stored as -1 and a null repeat as NULL, the two markers readReminder
     * maps back to null.
     */
    private void saveReminder(CommonUtils.Reminder r) {
        ContentValues v = new ContentValues();
        v.put("title", r.title);
        v.put("baby_id", r.babyId);
        v.put("record_type", r.recordType == null ? -1 : r.recordType.getCode());
        v.put("repeat", r.repeat == null ? null : r.repeat.getInterval());
        v.put("time", r.time);
        db.beginTransaction();
        try {
            put(T_REMINDERS, v, true);
            setMeta(META_REMINDER_CHANGED, "1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private CommonUtils.Reminder readReminder(Cursor c) {
        CommonUtils.Reminder r = new CommonUtils.Reminder();
        r.title = str(c, "title");
        r.babyId = str(c, "baby_id");
        int type = (int) lng(c, "record_type");
        r.recordType = type == -1 ? null : CommonUtils.recordTypeFromCode(type);
        int repeat = c.getColumnIndexOrThrow("repeat");
        // isNull is checked because a NULL repeat and a stored number must not be confused.
        r.repeat = c.isNull(repeat) ? null : new CommonUtils.RepeatRule(c.getLong(repeat));
        r.time = lng(c, "time");
        return r;
    }

    // ---------------------------------------------------------------- allergies

    /** Allergy.id holds the baby id and Allergy.name the entry id. */
    public synchronized List<CommonUtils.Allergy> getAllergies(String babyId) {
        List<CommonUtils.Allergy> list = new ArrayList<>();
        // name is the table's primary key across all babies, so saving an entry whose name another
        // baby already uses replaces that row.
        Cursor c = db.rawQuery("SELECT * FROM allergies WHERE baby_id = ? ORDER BY rowid", new String[]{babyId});
        try {
            while (c.moveToNext()) {
                CommonUtils.Allergy a = new CommonUtils.Allergy();
                a.id = str(c, "baby_id");
                a.name = str(c, "name");
                a.description = str(c, "description");
                a.remark = str(c, "remark");
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Same upsert as update, keyed by name.
     */
    public synchronized void add(CommonUtils.Allergy allergy) {
        saveAllergy(allergy);
    }

    public synchronized void update(CommonUtils.Allergy allergy) {
        saveAllergy(allergy);
    }

    public synchronized void delete(CommonUtils.Allergy allergy) {
        // Deletes by name alone, whichever baby the row belongs to.
        removeRow(T_ALLERGIES, keyOf(T_ALLERGIES, allergy.name));
    }

    private void saveAllergy(CommonUtils.Allergy a) {
        ContentValues v = new ContentValues();
        v.put("name", a.name);
        v.put("baby_id", a.id);
        v.put("description", a.description);
        v.put("remark", a.remark);
        // putRow journals the row in the same transaction as the write.
        putRow(T_ALLERGIES, v);
    }

    // ---------------------------------------------------------------- contacts

    public synchronized List<CommonUtils.Contact> getContacts(String babyId) {
        List<CommonUtils.Contact> list = new ArrayList<>();
        // rowid order follows insertion, since edits update in place.
        Cursor c = db.rawQuery("SELECT * FROM contacts WHERE baby_id = ? ORDER BY rowid", new String[]{babyId});
        try {
            while (c.moveToNext()) {
                CommonUtils.Contact ct = new CommonUtils.Contact();
                ct.id = str(c, "id");
                ct.babyId = str(c, "baby_id");
                ct.name = str(c, "name");
                ct.phone = str(c, "phone");
                ct.email = str(c, "email");
                ct.address = str(c, "address");
                ct.summary = str(c, "summary");
                list.add(ct);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Same upsert as updateContact, keyed by contact id.
     */
    public synchronized void addContact(CommonUtils.Contact contact) {
        saveContact(contact);
    }

    public synchronized void updateContact(CommonUtils.Contact contact) {
        saveContact(contact);
    }

    public synchronized void deleteContact(CommonUtils.Contact contact) {
        // Deletes by id alone; a missing id deletes and journals nothing.
        removeRow(T_CONTACTS, keyOf(T_CONTACTS, contact.id));
    }

    private void saveContact(CommonUtils.Contact ct) {
        ContentValues v = new ContentValues();
        v.put("id", ct.id);
        v.put("baby_id", ct.babyId);
        v.put("name", ct.name);
        v.put("phone", ct.phone);
        v.put("email", ct.email);
        v.put("address", ct.address);
        v.put("summary", ct.summary);
        putRow(T_CONTACTS, v);
    }

    // ---------------------------------------------------------------- teeth

    /** The stored entry (without icon) or null. */
    public synchronized UITeethView.ToothEntry getTooth(String babyId, int index) {
        Cursor c = db.rawQuery("SELECT grow_time, draw_time FROM teeth WHERE baby_id = ? AND tooth_index = ?",
                new String[]{babyId, String.valueOf(index)});
        try {
            // The icon is left null because only the two times are stored.
            return c.moveToFirst() ? new UITeethView.ToothEntry(babyId, index, null, c.getLong(0), c.getLong(1)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void insertTooth(UITeethView.ToothEntry tooth) {
        saveTooth(tooth);
    }

    public synchronized void updateTooth(UITeethView.ToothEntry tooth) {
        // Same upsert as insertTooth, keyed by baby id and tooth index.
        saveTooth(tooth);
    }

    public synchronized void deleteTooth(UITeethView.ToothEntry tooth) {
        // keyOf takes text, so the index goes in as a string; the journal row_key comes out the
        // same as for a save, e.g. "b1|3".
        removeRow(T_TEETH, keyOf(T_TEETH, tooth.babyId, String.valueOf(tooth.toothIndex)));
    }

    private void saveTooth(UITeethView.ToothEntry t) {
        ContentValues v = new ContentValues();
        v.put("baby_id", t.babyId);
        v.put("tooth_index", t.toothIndex);
        v.put("grow_time", t.growTime);
        v.put("draw_time", t.drawTime);
        putRow(T_TEETH, v);
    }

    // ---------------------------------------------------------------- pictures

    /** A picture file now stored here (fetched from the cloud). */
    public synchronized void addPictureName(String fileName) {
        int state = pictureState(fileName);
        if (state == -1) {
            setPictureState(fileName, PIC_LOCAL);
        } else if (state == PIC_CLOUD) {
            setPictureState(fileName, PIC_SYNCED);
        }
    }

    /** The local copy was restored from the cloud: the name leaves any pending local delete. */
    public synchronized void removeLocalCopy(String fileName) {
        // Sets PIC_SYNCED whatever the previous state, and creates the row if the name is unknown.
        setPictureState(fileName, PIC_SYNCED);
    }

    /** Every live picture name: stored here or in the cloud. */
    public synchronized List<String> getPictureNames() {
        // 0, 1 and 2 are PIC_LOCAL, PIC_SYNCED and PIC_CLOUD; pending deletes are left out.
        return pictureNames("state IN (0, 1, 2)");
    }

    public synchronized List<String> getSyncedPictureNames() {
        return pictureNames("state = 1");
    }

    /** Names deleted in the cloud, to delete here. */
    public synchronized List<String> getLocalDeletePictureNames() {
        return pictureNames("state = 3");
    }

    /** Names deleted here, to delete in the cloud. */
    public synchronized List<String> getCloudDeletePictureNames() {
        return pictureNames("state = 4");
    }

    public synchronized List<String> getCloudPictureNames() {
        // Names with a copy in the cloud: PIC_SYNCED or PIC_CLOUD.
        return pictureNames("state IN (1, 2)");
    }

    public synchronized void removePictureRecord(String fileName) {
        // Deleting an unknown name does nothing.
        db.delete("pictures", "name = ?", new String[]{fileName});
    }

    public synchronized void markPictureUploaded(String fileName) {
        // Changes only a PIC_LOCAL name; any other state, or an unknown name, stays as it is.
        if (pictureState(fileName) == PIC_LOCAL) {
            setPictureState(fileName, PIC_SYNCED);
        }
    }

    /** The picture's pending transfer is done: a cloud delete is forgotten, anything else is synced. */
    public synchronized void markPictureSynced(String fileName) {
        // Any state other than PIC_CLOUD_DELETE, including an unknown name, ends as a PIC_SYNCED
        // row.
        if (pictureState(fileName) == PIC_CLOUD_DELETE) {
            removePictureRecord(fileName);
        } else {
            setPictureState(fileName, PIC_SYNCED);
        }
    }

    /**
     * where is pasted into the SQL; callers pass only fixed state filters.
     */
    private List<String> pictureNames(String where) {
        List<String> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT name FROM pictures WHERE " + where + " ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Returns -1 for an unknown name, a value that no PIC_ constant uses.
     */
    private int pictureState(String name) {
        Cursor c = db.rawQuery("SELECT state FROM pictures WHERE name = ?", new String[]{name});
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * CONFLICT_REPLACE makes this an upsert; REPLACE deletes the old row first, so a state change
     * can move the name to the end of rowid order.
     */
    private void setPictureState(String name, int state) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("state", state);
        db.insertWithOnConflict("pictures", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Ignores a null name and never overwrites a known name's state.
     */
    private void addPicture(String name, int state) {
        if (name != null && pictureState(name) == -1) {
            setPictureState(name, state);
        }
    }

    // ---------------------------------------------------------------- sync metadata

    /** which = 1: name of the last applied cloud patch. */
    public synchronized String getPatchName(int which) {
        // Returns null when no patch name has been stored for that number.
        return getMeta(META_PATCH_NAME + which);
    }

    public synchronized void setPatchName(int which, String name) {
        setMeta(META_PATCH_NAME + which, name);
    }

    public synchronized boolean isFullUploadNeeded() {
        // False both when the flag is "0" and when it was never set.
        return "1".equals(getMeta(META_FULL_UPLOAD));
    }

    public synchronized void setFullUploadNeeded(boolean needed) {
        setMeta(META_FULL_UPLOAD, needed ? "1" : "0");
    }

    private String getMeta(String key) {
        Cursor c = db.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key});
        try {
            // null when the key was never set.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void setMeta(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // Upsert: one value per key, the last write wins.
        db.insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------- merge journal

    /** The pending local changes, oldest first. */
    public synchronized List<MergeOp> getMergeOps() {
        List<MergeOp> list = new ArrayList<>();
        // Entries stay here until deleteMergeOps removes them, so repeated calls return the same
        // list plus any newer entries.
        Cursor c = db.rawQuery("SELECT _id, tbl, op, row_key, data, time FROM merge_ops ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                MergeOp op = new MergeOp();
                op.id = c.getLong(0);
                op.table = c.getString(1);
                op.op = c.getInt(2);
                op.key = c.getString(3);
                op.data = c.getString(4);
                op.time = c.getLong(5);
                list.add(op);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Drops the journalled changes up to and including the given id (after their upload). */
    public synchronized void deleteMergeOps(long upToId) {
        // The bound is inclusive. Entries written after the list was read have higher ids and
        // survive: with ops 1 to 5 read and op 6 added during the upload, deleteMergeOps(5) leaves
        // op 6.
        db.delete("merge_ops", "_id <= ?", new String[]{String.valueOf(upToId)});
    }

    /**
     * Applies changes that came from the cloud, in one transaction, without journalling them.
     * Pictures of added attachments are marked as in the cloud, those of deleted ones as to
     * delete here.
     */
    public synchronized void applyMergeOps(List<MergeOp> ops) throws JSONException {
        // Any exception, such as bad JSON in one op, ends the loop before
        // setTransactionSuccessful, so the whole batch is rolled back.
        db.beginTransaction();
        try {
            for (MergeOp op : ops) {
                // Ops for tables without key columns are skipped, not failed.
                String[] keys = KEY_COLUMNS.get(op.table);
                if (keys == null) {
                    continue;
                }
                // For a delete the data holds only the key columns; for an insert or update it
                // holds the whole row.
                ContentValues v = toValues(new JSONObject(op.data));
                StringBuilder where = new StringBuilder();
                String[] args = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    where.append(i == 0 ? "" : " AND ").append(keys[i]).append(" = ?");
                    // getAsString turns a number into text, e.g. 3 into "3", so numeric key
                    // columns bind as strings.
                    args[i] = v.getAsString(keys[i]);
                }
                if (op.op == MergeOp.OP_DELETE) {
                    if (T_ATTACHMENTS.equals(op.table)) {
                        // The path is looked up before the delete so the file can be marked
                        // PIC_LOCAL_DELETE, which getLocalDeletePictureNames then reports.
                        Cursor c = db.rawQuery("SELECT path FROM attachments WHERE " + where, args);
                        try {
                            if (c.moveToFirst() && fileName(c.getString(0)) != null) {
                                setPictureState(fileName(c.getString(0)), PIC_LOCAL_DELETE);
                            }
                        } finally {
                            c.close();
                        }
                    }
                    db.delete(op.table, where.toString(), args);
                } else {
                    // Update-then-insert treats insert and update ops alike: an insert for a row
                    // already here becomes an update and keeps its rowid.
                    if (db.update(op.table, v, where.toString(), args) == 0) {
                        db.insert(op.table, null, v);
                    }
                    if (T_ATTACHMENTS.equals(op.table)) {
                        // Marks only unknown names as PIC_CLOUD; a picture already known here
                        // keeps its state.
                        addPicture(fileName(v.getAsString("path")), PIC_CLOUD);
                    }
                }
                // Set for every reminder op, deletes included.
                if (T_REMINDERS.equals(op.table)) {
                    setMeta(META_REMINDER_CHANGED, "1");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Integer and Long become long, other numbers double, JSONObject.NULL a SQL NULL and anything
     * else its string form. This mirrors the types journal writes for INTEGER, FLOAT and TEXT
     * cells.
     */
    private static ContentValues toValues(JSONObject json) throws JSONException {
        ContentValues v = new ContentValues();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object o = json.get(k);
            if (o == JSONObject.NULL) {
                v.putNull(k);
            } else if (o instanceof Integer || o instanceof Long) {
                v.put(k, ((Number) o).longValue());
            } else if (o instanceof Number) {
                v.put(k, ((Number) o).doubleValue());
            } else {
                v.put(k, o.toString());
            }
        }
        return v;
    }

    /** Key columns of a table row, in KEY_COLUMNS order. */
    private static ContentValues keyOf(String table, String... values) {
        ContentValues key = new ContentValues();
        String[] cols = KEY_COLUMNS.get(table);
        for (int i = 0; i < cols.length; i++) {
            key.put(cols[i], values[i]);
        }
        return key;
    }

    /**
     * Walks the ContentValues key set; argsOf walks the same set, so each placeholder lines up
     * with its argument whatever order the set yields.
     */
    private String whereOf(ContentValues key) {
        StringBuilder where = new StringBuilder();
        for (String col : key.keySet()) {
            where.append(where.length() == 0 ? "" : " AND ").append(col).append(" = ?");
        }
        return where.toString();
    }

    private String[] argsOf(ContentValues key) {
        List<String> args = new ArrayList<>();
        for (String col : key.keySet()) {
            args.add(key.getAsString(col));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Takes only the key columns out of a full row, as strings, in KEY_COLUMNS order.
     */
    private ContentValues keyFrom(String table, ContentValues row) {
        ContentValues key = new ContentValues();
        for (String col : KEY_COLUMNS.get(table)) {
            key.put(col, row.getAsString(col));
        }
        return key;
    }

    /** Updates the row, or inserts it when missing, and journals it; returns the op done. */
    private int put(String table, ContentValues row, boolean journalled) {
        ContentValues key = keyFrom(table, row);
        int op = MergeOp.OP_UPDATE;
        if (db.update(table, row, whereOf(key), argsOf(key)) == 0) {
            db.insertOrThrow(table, null, row);
            op = MergeOp.OP_INSERT;
        }
        if (journalled) {
            journal(table, op, key);
        }
        return op;
    }

    /** Deletes the row and journals the delete; returns the number of rows deleted. */
    private int remove(String table, ContentValues key) {
        int n = db.delete(table, whereOf(key), argsOf(key));
        if (n > 0) {
            journal(table, MergeOp.OP_DELETE, key);
        }
        return n;
    }

    /**
     * Wraps the write and its journal entry in one transaction so they are kept or dropped
     * together.
     */
    private void putRow(String table, ContentValues row) {
        db.beginTransaction();
        try {
            put(table, row, true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same transaction pairing as putRow, for a delete and its journal entry.
     */
    private void removeRow(String table, ContentValues key) {
        db.beginTransaction();
        try {
            remove(table, key);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes one journal entry: the whole current row, or for a delete the key columns. */
    private void journal(String table, int op, ContentValues key) {
        JSONObject data = new JSONObject();
        StringBuilder rowKey = new StringBuilder();
        try {
            for (String col : KEY_COLUMNS.get(table)) {
                rowKey.append(rowKey.length() == 0 ? "" : "|").append(key.getAsString(col));
            }
            if (op == MergeOp.OP_DELETE) {
                for (String col : key.keySet()) {
                    data.put(col, key.get(col));
                }
            } else {
                Cursor c = db.query(table, null, whereOf(key), argsOf(key), null, null, null);
                try {
                    if (c.moveToFirst()) {
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Each cell is written with its SQLite storage type, so toValues can
                            // rebuild long, double and text values; the default case reads any
                            // other type as a string.
                            switch (c.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    data.put(c.getColumnName(i), JSONObject.NULL);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    data.put(c.getColumnName(i), c.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    data.put(c.getColumnName(i), c.getDouble(i));
                                    break;
                                default:
                                    data.put(c.getColumnName(i), c.getString(i));
                                    break;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (JSONException e) {
            // Rethrown unchecked so a caller's catch or transaction sees the failure and nothing
            // is committed.
            throw new IllegalStateException(e);
        }
        ContentValues v = new ContentValues();
        v.put("tbl", table);
        v.put("op", op);
        v.put("row_key", rowKey.toString());
        v.put("data", data.toString());
        v.put("time", System.currentTimeMillis());
        // insertOrThrow makes a failed journal write throw, so a change is not kept without its
        // entry.
        db.insertOrThrow("merge_ops", null, v);
    }

    // ---------------------------------------------------------------- helpers

    private int count(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            // Returns 0 when the query gives no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String str(Cursor c, String col) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent from the
        // cursor.
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    private static long lng(Cursor c, String col) {
        // Looks the column up by name, so it works with any column order, including SELECT *.
        return c.getLong(c.getColumnIndexOrThrow(col));
    }
}
