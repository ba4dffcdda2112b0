/*
 * Holds the app's shared data model and stateless helpers: record types grouped into categories
 * with their stored codes, records and their report summaries, babies, contacts, reminders with
 * repeat rules, dialogs that tolerate a finishing Activity, and helpers for lookups, config,
 * device services, input checks and formatting. Most lookups scan the enums or parallel
 * resource-id arrays linearly, so where arrays are paired by index, such as roleTypeNames and
 * ROLE_NAMES, their order must match. Methods that need resources or the database reach them
 * through AppMain.getInstance(), so the Application must exist first. The duration helpers all go
 * through formatSpan and unit, and the parse* helpers read back the picker labels the format*
 * helpers write.
 */
package com.lorsalix.mamamia;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.lorsalix.mamamia.act.reminder.ReminderPerformanceAct;
import com.lorsalix.mamamia.util.TagManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 数据模型与通用工具
 */
public class CommonUtils {

    /*--------------------------------------------模型-----------------------------------------------*/

    /**
     * Runs onResult when posted as a Runnable.
     */
    public static abstract class Callback implements Runnable {
        public abstract void onResult();

        @Override
        public void run() {
            // Runs on whatever thread executes this Runnable.
            onResult();
        }
    }

    /**
     * Base of objects passed between screens.
     */
    public static class Entity implements Serializable {
    }

    /**
     * Each constant carries its stored code, label string, icon and the name prefix of its
     * built-in tag strings, null for types without tags.
     */
    public enum RecordType {
        RECORD_NURSING(1, R.string.record_nursing, R.drawable.ic_record_nursing, null),
        RECORD_PUMPING(2, R.string.record_pumping, R.drawable.ic_record_pumping, null),
        RECORD_BOTTLE(3, R.string.record_bottle, R.drawable.ic_record_bottle, "record_tag_bottle_"),
        RECORD_SOLID(4, R.string.record_solid, R.drawable.ic_record_solid, "record_tag_solid_"),
        RECORD_DIAPER(5, R.string.record_diaper, R.drawable.ic_record_diaper, "record_tag_diaper_"),
        RECORD_SLEEP(6, R.string.record_sleep, R.drawable.ic_record_sleep, null),
        RECORD_MOOD(7, R.string.record_mood, R.drawable.ic_record_mood, "record_tag_mood_"),
        RECORD_ACTIVITY(8, R.string.record_activity, R.drawable.ic_record_activity, "record_tag_activity_"),
        RECORD_HEALTH(9, R.string.record_health, R.drawable.ic_record_health, "record_tag_health_"),
        RECORD_TEMPERATURE(10, R.string.record_temperature, R.drawable.ic_record_temperature, null),
        RECORD_MEDICINE(11, R.string.record_medicine, R.drawable.ic_record_medicine, "record_tag_medicine_"),
        RECORD_PROCEDURE(12, R.string.record_procedure, R.drawable.ic_record_procedure, "record_tag_procedure_"),
        RECORD_VACCINE(13, R.string.record_vaccine, R.drawable.ic_record_vaccine, "record_tag_vaccine_"),
        RECORD_DOCTOR_VISIT(14, R.string.record_doctor_visit, R.drawable.ic_record_doctor_visit, "record_tag_doctor_"),
        RECORD_USUAL_CARE(15, R.string.record_usual_care, R.drawable.ic_record_usual_care, "record_tag_usual_care_"),
        RECORD_MILESTONE_EVENT(16, R.string.record_milestone_event, R.drawable.ic_record_milestone_event, "record_tag_milestone_event_"),
        RECORD_EDU(17, R.string.record_edu, R.drawable.ic_record_edu, "record_tag_edu_"),
        RECORD_HEIGHT(18, R.string.record_height, R.drawable.ic_record_height, null),
        RECORD_WEIGHT(19, R.string.record_weight, R.drawable.ic_record_weight, null),
        RECORD_HEAD_SIZE(20, R.string.record_head_size, R.drawable.ic_record_head_size, null),
        RECORD_CHEST_SIZE(21, R.string.record_chest_size, R.drawable.ic_record_chest_size, null),
        RECORD_NOTE(22, R.string.record_note, R.drawable.ic_record_note, null);

        // The code is stored in the database and in KEY_RECORD_ORDER; it must never change.
        private final int code;
        private final int nameResId;
        private final int iconResId;
        private final String tagPrefix;

        RecordType(int code, int nameResId, int iconResId, String tagPrefix) {
            this.code = code;
            this.nameResId = nameResId;
            this.iconResId = iconResId;
            this.tagPrefix = tagPrefix;
        }

        public int getCode() {
            return code;
        }

        public int getNameResId() {
            return nameResId;
        }

        public String getLabel(Context context) {
            return context.getString(nameResId);
        }

        public Drawable getIcon(Context context) {
            // Uses the Resources.getDrawable overload that takes no theme.
            return context.getResources().getDrawable(iconResId);
        }

        /**
         * Name prefixes of the string resources of this type's built-in tags, or null when the
         * type has no tags.
         */
        public String[] getTagPrefixes() {
            // Builds a new one-element array on each call; Record uses a null result to set
            // isTaggable to false.
            return tagPrefix == null ? null : new String[]{tagPrefix};
        }
    }

    /**
     * Groups the record types for display; each of the 22 types appears in exactly one category.
     */
    public enum RecordCategory {
        FOOD(R.string.record_category_food, RecordType.RECORD_NURSING, RecordType.RECORD_PUMPING,
                RecordType.RECORD_BOTTLE, RecordType.RECORD_SOLID),
        DAILY_CARE(R.string.record_category_daily_care, RecordType.RECORD_DIAPER, RecordType.RECORD_SLEEP,
                RecordType.RECORD_MOOD, RecordType.RECORD_ACTIVITY, RecordType.RECORD_USUAL_CARE,
                RecordType.RECORD_EDU, RecordType.RECORD_NOTE),
        HEALTH_FOCUS(R.string.record_category_health, RecordType.RECORD_HEALTH, RecordType.RECORD_TEMPERATURE,
                RecordType.RECORD_MEDICINE, RecordType.RECORD_PROCEDURE, RecordType.RECORD_VACCINE,
                RecordType.RECORD_DOCTOR_VISIT),
        DAILY_MEASURE(R.string.record_category_measure, RecordType.RECORD_HEIGHT, RecordType.RECORD_WEIGHT,
                RecordType.RECORD_HEAD_SIZE, RecordType.RECORD_CHEST_SIZE),
        MILESTONE(R.string.record_category_milestone, RecordType.RECORD_MILESTONE_EVENT);

        private final int labelResId;
        private final RecordType[] types;

        RecordCategory(int labelResId, RecordType... types) {
            this.labelResId = labelResId;
            this.types = types;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }

        public RecordType[] getTypes() {
            // Cloned so callers cannot reorder the category's own array.
            return types.clone();
        }
    }

    /**
     * A photo attached to a record; equality, hash and order all come from id alone, so the path
     * plays no part.
     */
    public static class Attachment implements Serializable, Comparable<Attachment> {
        public String id;
        public String path;

        public Attachment() {
        }

        public Attachment(String path) {
            // A new attachment gets a fresh 32-hex-digit id; the no-argument constructor leaves id
            // and path null.
            this.id = generateRandomId();
            this.path = path;
        }

        // Identity is the id, so copies read back from the database or an Intent match.
        @Override
        public int compareTo(Attachment another) {
            // String.valueOf turns a null id into "null", so two attachments without ids compare
            // equal instead of throwing.
            return String.valueOf(id).compareTo(String.valueOf(another.id));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Attachment && String.valueOf(id).equals(String.valueOf(((Attachment) o).id));
        }

        @Override
        public int hashCode() {
            return String.valueOf(id).hashCode();
        }
    }

    /**
     * One diary entry of a baby; its natural order is newest start time first.
     */
    public static class Record implements Serializable, Comparable<Record> {
        public String recordId;
        public String babyId;
        public RecordType type;
        public long startTime;
        public long endTime;
        /** "-1" while running, else the time the ticker was paused */
        public String pauseTime = "-1";
        /** -1 = no value */
        public float value = -1f;
        /** "left#right" */
        public String lrValue = "0#0";
        /** "leftMs#rightMs" */
        public String lrDuration = "0#0";
        /** 0 = left, 1 = right */
        public int unitSide;
        public String tag = "";
        public String note = "";
        public boolean isDone = true;
        public boolean isTaggable;
        /** trash time of each photo, -1 = not in the trash */
        public Map<Attachment, Long> photoAttachments = new TreeMap<>();
        public String measure;
        /** role name of who wrote the record */
        public String roleType;
        /** last modified time */
        public long localId;

        public Record() {
        }

        public Record(String babyId, String recordId, RecordType type, long startTime, long endTime) {
            this.babyId = babyId;
            this.recordId = recordId;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            // Types that have a tag prefix are taggable, the rest are not.
            this.isTaggable = type.getTagPrefixes() != null;
        }

        /** Newest first */
        @Override
        public int compareTo(Record another) {
            // Compares the longs directly instead of subtracting, so a large time gap cannot
            // overflow an int; equal start times give 0.
            return startTime > another.startTime ? -1 : (startTime < another.startTime ? 1 : 0);
        }
    }

    /** One row of the report: the records of one type in a time range. */
    public static class RecordSummary {
        public RecordType recordType;
        public RecordCategory category;
        /**
         * -1 in a numeric field means not computed; queryRecords fills in only count and lastTime.
         */
        public int count = -1;
        public long lastTime = -1;
        public float percent = -1;
        public float total = -1;
        public float average = -1;
    }

    public static class RecordDefaults {
        public RecordType recordType;
        public long startTime;
    }

    public static class RecordTag {
        /** id of the baby the tag belongs to */
        public String tagCode;
        public RecordType recordType;
        /** built-in tag id in decimal, or "[ user text ]" */
        public String label;
    }

    /**
     * Names used in usage statistics keys.
     */
    public static class TagMapper {
        /**
         * Builds a CamelCase name from the enum name after RECORD_: RECORD_DOCTOR_VISIT gives
         * DoctorVisit, and a string id that names no record type gives Unknown.
         */
        public static String getRecordCodeName(int recordStrId) {
            RecordType type = recordTypeFromStringId(recordStrId);
            if (type == null) {
                return "Unknown";
            }
            StringBuilder sb = new StringBuilder();
            for (String part : type.name().substring("RECORD_".length()).split("_")) {
                sb.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.US));
            }
            return sb.toString();
        }

        /** The built-in tag's constant name, or "Custom" for a tag the user wrote. */
        public static String getTagName(RecordType recordType, String tag) {
            // Looks first among the type's built-in tags by decimal id, then compares with the
            // not-set-yet marker; any other text counts as a user tag.
            TagManager.Tag[] tags = TagManager.getInstance().getTags(recordType);
            if (tags != null) {
                for (TagManager.Tag t : tags) {
                    if (String.valueOf(t.getId()).equals(tag)) {
                        return t.getName();
                    }
                }
            }
            if (String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId()).equals(tag)) {
                return TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getName();
            }
            return "Custom";
        }

        public static String getTeethName(int toothIndex) {
            return "Tooth" + toothIndex;
        }
    }

    public enum Gender {
        MALE(0, R.string.gender_male),
        FEMALE(1, R.string.gender_female);

        private final int code;
        private final int labelResId;

        Gender(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        public int getCode() {
            return code;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public enum BloodType {
        /**
         * NOT_SET has no fixed label and shows the not_set_yet string instead.
         */
        NOT_SET(null), A("A"), B("B"), AB("AB"), O("O");

        private final String label;

        BloodType(String label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return label == null ? context.getString(R.string.not_set_yet) : label;
        }
    }

    public static class Baby implements Serializable {
        public String id;
        public String name;
        public String nickname;
        public String remark;
        public String avatarPath;
        public long birthday;
        public Gender gender;
        public BloodType bloodType;

        public Baby(String id, String name, String avatarPath, Gender gender, BloodType bloodType,
                    long birthday, String remark) {
            this.id = id;
            this.name = name;
            this.avatarPath = avatarPath;
            this.gender = gender;
            this.bloodType = bloodType;
            this.birthday = birthday;
            this.remark = remark;
        }
    }

    /** Profile of a signed-in account. */
    public static class Person {
        /** account name */
        public String name;
        /** user id on the server */
        public int localId;
        public String avatarPath = "";
        public String avatarPathUrl = "";
        public String nickname;
        public Gender gender;
        /** birthday */
        public long createdAt;

        public Person() {
        }

        public Person(String name, String avatarPath, String avatarPathUrl, String nickname, Gender gender,
                      long birthday) {
            this.name = name;
            this.avatarPath = avatarPath;
            this.avatarPathUrl = avatarPathUrl;
            this.nickname = nickname;
            this.gender = gender;
            this.createdAt = birthday;
        }
    }

    public static class Contact implements Serializable {
        public String id;
        /** "-1" marks the example contact; a new one has none yet. */
        public String babyId = "";
        public String name;
        public String phone;
        public String email;
        public String address;
        public String summary;

        public Contact() {
        }

        public Contact(String id, String babyId, String name, String email, String phone, String address,
                       String summary) {
            this.id = id;
            this.babyId = babyId;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.address = address;
            this.summary = summary;
        }
    }

    /** id holds the baby id and name the entry id. */
    public static class Allergy implements Serializable {
        /** "-1" marks the example row; a new entry has none yet. */
        public String id = "";
        public String name;
        public String description;
        public String remark;

        public Allergy() {
        }

        public Allergy(String id, String name, String description, String remark) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.remark = remark;
        }
    }

    /**
     * Preset codes are zero or negative, so a RepeatRule can store a positive hour count in the
     * same long.
     */
    public enum RepeatType {
        NEVER(0, R.string.reminders_repeat_never),
        EVERY_DAY(-1, R.string.reminders_repeat_every_day),
        EVERY_WEEK(-2, R.string.reminders_repeat_every_week),
        EVERY_MONTH(-3, R.string.reminders_repeat_every_month),
        EVERY_YEAR(-4, R.string.reminders_repeat_every_year),
        EVERY_CUSTOM_TIME_HOUR(-5, R.string.reminders_repeat_every_custom);

        private final int code;
        private final int labelResId;

        RepeatType(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * One long: a positive value is a custom interval in hours, any other value the code of a
     * preset RepeatType.
     */
    public static class RepeatRule implements Serializable {
        /**
         * For example 6 means every 6 hours, -2 every week and 0 never.
         */
        private long interval;

        public RepeatRule(long interval) {
            this.interval = interval;
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public RepeatType getType() {
            // Any positive value is a custom hour count; this is checked before the scan because
            // no preset code is positive.
            if (interval > 0) {
                return RepeatType.EVERY_CUSTOM_TIME_HOUR;
            }
            for (RepeatType type : RepeatType.values()) {
                if (type.getCode() == interval) {
                    return type;
                }
            }
            // A negative value that matches no code, such as -9, falls back to NEVER.
            return RepeatType.NEVER;
        }

        public long getCustomHours() {
            return interval > 0 ? interval : 0;
        }

        public String describe(Context context, boolean shortForm) {
            RepeatType type = getType();
            // Custom intervals are spelled out as days and hours; presets show their label string.
            if (type == RepeatType.EVERY_CUSTOM_TIME_HOUR) {
                return formatReminderInterval(context, this, shortForm);
            }
            return context.getString(type.labelResId);
        }
    }

    /**
     * A reminder for one baby and record type; time is the first trigger in epoch milliseconds.
     */
    public static class Reminder implements Serializable {
        /** unique id of the reminder */
        public String title;
        public String babyId;
        public RecordType recordType;
        public RepeatRule repeat;
        public long time;

        /**
         * The first trigger whose trigger window (the silence-after length) is not over yet: time
         * itself, or time moved on by whole repeat steps; -1 when it does not repeat and is over.
         */
        public long nextTriggerTime() {
            // now is moved back by the silence-after length, either the default or the user's
            // setting, so a trigger that fired less than that long ago still counts as the next
            // one.
            long now = System.currentTimeMillis() - (ReminderPerformanceAct.ReminderSettings.isUseDefault()
                    ? ReminderPerformanceAct.DEFAULT_SILENCE_MS : ReminderPerformanceAct.ReminderSettings.getSilenceAfter());
            if (time >= now) {
                return time;
            }
            // A null repeat rule behaves as NEVER.
            RepeatType type = repeat == null ? RepeatType.NEVER : repeat.getType();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int field;
            int amount = 1;
            switch (type) {
                case EVERY_DAY:
                    field = Calendar.DAY_OF_YEAR;
                    break;
                case EVERY_WEEK:
                    field = Calendar.WEEK_OF_YEAR;
                    break;
                case EVERY_MONTH:
                    field = Calendar.MONTH;
                    break;
                case EVERY_YEAR:
                    field = Calendar.YEAR;
                    break;
                case EVERY_CUSTOM_TIME_HOUR:
                    // Rounds (now - time) up to whole steps: time 08:00, a 6-hour step and now at
                    // 15:30 give ceil(7.5 / 6) = 2 steps, so 20:00.
                    long step = repeat.getCustomHours() * 3600000L;
                    return time + ((now - time + step - 1) / step) * step;
                default:
                    // A NEVER reminder whose time has passed returns -1.
                    return -1;
            }
            // Adds one calendar unit per pass from the original time, so days, weeks, months and
            // years are counted on the calendar rather than as fixed millisecond lengths; the loop
            // runs once per missed period.
            while (calendar.getTimeInMillis() < now) {
                calendar.add(field, amount);
            }
            return calendar.getTimeInMillis();
        }
    }

    /**
     * Ignores show and dismiss once the owning Activity is finishing, when the window can no
     * longer be attached or removed.
     */
    public static class SafeDialog extends Dialog {
        public SafeDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Unwraps ContextWrapper layers until an Activity or a context that is not a wrapper is
         * reached; an owner that is not an Activity never counts as gone.
         */
        private boolean isOwnerGone() {
            Context context = getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            return context instanceof Activity && ((Activity) context).isFinishing();
        }

        @Override
        public void show() {
            if (isOwnerGone()) {
                return;
            }
            // Any other failure to show is logged and swallowed, and the dialog stays hidden.
            try {
                super.show();
            } catch (Exception e) {
                Logger.error("SafeDialog", "show: " + e.getMessage());
            }
        }

        @Override
        public void dismiss() {
            // dismiss is not guarded by isOwnerGone, so it is still tried for a finishing
            // Activity, and any exception is only logged.
            try {
                super.dismiss();
            } catch (Exception e) {
                Logger.error("SafeDialog", "dismiss: " + e.getMessage());
            }
        }
    }

    /** A SafeDialog placed at the bottom of the screen (see AppDialogs.applyBottomWindow). */
    public static class BottomDialog extends SafeDialog {
        public BottomDialog(Context context, int theme) {
            super(context, theme);
        }
    }

    /*--------------------------------------------常量-----------------------------------------------*/

    /** Every record type in default display order */
    public static final int[] recordNames = {
            R.string.record_nursing,
            R.string.record_pumping,
            R.string.record_bottle,
            R.string.record_solid,
            R.string.record_diaper,
            R.string.record_sleep,
            R.string.record_mood,
            R.string.record_activity,
            R.string.record_health,
            R.string.record_temperature,
            R.string.record_medicine,
            R.string.record_procedure,
            R.string.record_vaccine,
            R.string.record_doctor_visit,
            R.string.record_usual_care,
            R.string.record_milestone_event,
            R.string.record_edu,
            R.string.record_height,
            R.string.record_weight,
            R.string.record_head_size,
            R.string.record_chest_size,
            R.string.record_note
    };

    /** The record types that take tags */
    public static final int[] recordTagNames = {
            R.string.record_bottle,
            R.string.record_solid,
            R.string.record_diaper,
            R.string.record_mood,
            R.string.record_activity,
            R.string.record_health,
            R.string.record_medicine,
            R.string.record_procedure,
            R.string.record_vaccine,
            R.string.record_doctor_visit,
            R.string.record_usual_care,
            R.string.record_milestone_event,
            R.string.record_edu
    };

    /** Labels of the roles; the role names stored are ROLE_NAMES at the same index. */
    public static final int[] roleTypeNames = {
            R.string.role_mother,
            R.string.role_father,
            R.string.role_grandmother,
            R.string.role_grandfather,
            R.string.role_nanny,
            R.string.role_other
    };

    /**
     * Stored role names, paired by index with roleTypeNames; both arrays must keep the same order
     * and length.
     */
    private static final String[] ROLE_NAMES = {"Mother", "Father", "Grandmother", "Grandfather", "Nanny", "Other"};

    /** Columns of the report's summary table */
    public static final int[] reportHeaders = {
            R.string.report_header_category,
            R.string.report_header_type,
            R.string.report_header_count,
            R.string.report_header_value,
            R.string.report_header_duration
    };

    /**
     * The report's order of categories; queryRecords walks these, then each category's types in
     * their declared order.
     */
    public static final RecordCategory[] recordCategories = {
            RecordCategory.FOOD,
            RecordCategory.DAILY_CARE,
            RecordCategory.HEALTH_FOCUS,
            RecordCategory.DAILY_MEASURE,
            RecordCategory.MILESTONE
    };

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so the array must start at Sunday.
     */
    private static final int[] WEEKDAY_NAMES = {
            R.string.weekday_Sun,
            R.string.weekday_Mon,
            R.string.weekday_Tue,
            R.string.weekday_Wed,
            R.string.weekday_Thu,
            R.string.weekday_Fri,
            R.string.weekday_Sat
    };

    private static final SecureRandom random = new SecureRandom();

    /*--------------------------------------------查找-----------------------------------------------*/

    public static RecordType recordTypeFromStringId(int stringId) {
        // Returns the first type whose label id matches, or null when none does.
        for (RecordType type : RecordType.values()) {
            if (type.getNameResId() == stringId) {
                return type;
            }
        }
        return null;
    }

    public static RecordType recordTypeFromCode(int code) {
        // Maps a stored code back to its type, e.g. 5 gives RECORD_DIAPER; an unknown code gives
        // null.
        for (RecordType type : RecordType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    public static RepeatType repeatTypeFromStringId(int stringId) {
        for (RepeatType type : RepeatType.values()) {
            if (type.labelResId == stringId) {
                return type;
            }
        }
        return null;
    }

    public static RecordCategory getRecordCategory(RecordType type) {
        // Every current type is listed in some category, so the DAILY_CARE default is reached only
        // for a null type.
        for (RecordCategory category : RecordCategory.values()) {
            for (RecordType t : category.types) {
                if (t == type) {
                    return category;
                }
            }
        }
        return RecordCategory.DAILY_CARE;
    }

    /** The string id of the record type whose label is name, or -1. */
    public static int findTitleIdInRecords(Context context, String name) {
        // Compares with labels in the current locale, so a label saved under another language does
        // not match.
        for (int id : recordNames) {
            if (context.getString(id).equals(name)) {
                return id;
            }
        }
        return -1;
    }

    /** The string id of the tag-taking record type whose label is name, or -1. */
    public static int getTitleIdFromName(Context context, String name) {
        for (int id : recordTagNames) {
            if (context.getString(id).equals(name)) {
                return id;
            }
        }
        return -1;
    }

    public static int findIconIdFromName(Context context, String name) {
        // Goes from label to string id to type to icon; an unknown label gives -1, then a null
        // type, then 0.
        RecordType type = recordTypeFromStringId(findTitleIdInRecords(context, name));
        return type == null ? 0 : type.iconResId;
    }

    /** The label of a stored role name; unknown names count as "Mother". */
    public static int roleStringIdFromName(String roleName) {
        // A null or unknown roleName also ends at the first role.
        for (int i = 0; i < ROLE_NAMES.length; i++) {
            if (ROLE_NAMES[i].equals(roleName)) {
                return roleTypeNames[i];
            }
        }
        return roleTypeNames[0];
    }

    public static String roleNameFromStringId(int stringId) {
        // The reverse of roleStringIdFromName; an unknown id gives "Mother".
        for (int i = 0; i < roleTypeNames.length; i++) {
            if (roleTypeNames[i] == stringId) {
                return ROLE_NAMES[i];
            }
        }
        return ROLE_NAMES[0];
    }

    /** Text of an error code the server returns; -1 stands for a local or network failure. */
    public static String getErrorMessage(int code) {
        int id;
        // 4014 and 4015 share the invalid-account text; any code not listed, including -1, shows
        // the network error text.
        switch (code) {
            case 4000:
                id = R.string.error_bad_request;
                break;
            case 4001:
                id = R.string.error_account_exists;
                break;
            case 4002:
                id = R.string.error_account_not_found;
                break;
            case 4003:
                id = R.string.error_wrong_password;
                break;
            case 4004:
                id = R.string.error_wrong_auth_code;
                break;
            case 4005:
                id = R.string.error_too_frequent;
                break;
            case 4014:
            case 4015:
                id = R.string.account_invalid_alert;
                break;
            default:
                id = R.string.internet_exception;
                break;
        }
        // Needs the Application instance for resources and follows its current locale.
        return AppMain.getInstance().getString(id);
    }

    /*--------------------------------------------数据-----------------------------------------------*/

    /** Per-type summaries of the baby's records in [start, end], in report order, types with records only. */
    public static List<RecordSummary> queryRecords(String babyId, long start, long end) {
        List<RecordSummary> summaries = new ArrayList<>();
        // After releaseUserData no query is made and the result is empty.
        if (!AppMain.getInstance().hasUserData()) {
            return summaries;
        }
        // Loads all records in range once, then scans that list once for each of the 22 types.
        List<Record> records = AppMain.getInstance().getUserData().getRecords(babyId, start, end);
        for (RecordCategory category : recordCategories) {
            for (RecordType type : category.types) {
                RecordSummary summary = null;
                for (Record record : records) {
                    if (record.type != type) {
                        continue;
                    }
                    // Summaries are created on the first matching record, so types without records
                    // get no row.
                    if (summary == null) {
                        summary = new RecordSummary();
                        summary.recordType = type;
                        summary.category = category;
                        summary.count = 0;
                    }
                    summary.count++;
                    if (record.endTime > record.startTime) {
                        // lastTime adds up the durations in ms of timed records, and Math.max
                        // replaces the -1 default on the first one: records of 20 and 15 minutes
                        // give 35 minutes. A record whose end is not after its start is counted
                        // but adds nothing, and a type with only such records keeps lastTime at
                        // -1.
                        summary.lastTime = Math.max(summary.lastTime, 0) + record.endTime - record.startTime;
                    }
                }
                if (summary != null) {
                    summaries.add(summary);
                }
            }
        }
        return summaries;
    }

    /**
     * Whether a record passes the list filter: it belongs to the baby, its type is selected, and
     * when tags of its type are selected, its tag is one of them.
     */
    public static boolean shouldShowRecord(List<RecordType> types, Map<RecordType, ArrayList<String>> tags,
                                           String babyId, Record record) {
        // A null babyId shows nothing.
        if (babyId == null || !babyId.equals(record.babyId)) {
            return false;
        }
        // A null type list hides every record rather than showing all of them.
        if (types == null || !types.contains(record.type)) {
            return false;
        }
        ArrayList<String> selected = tags == null ? null : tags.get(record.type);
        // No tag list for the type lets every tag through; an empty list hides every record of
        // that type.
        return selected == null || selected.contains(record.tag);
    }

    /** 32 hex digits from a random UUID */
    public static String generateRandomId() {
        // Drops the four dashes from the 36-character form of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static File configFile() {
        // Lives in appDir, so initDirectories must already have run.
        return new File(MamaMiaCommon.appDir, "config.json");
    }

    /**
     * Applies the saved config.json: its SERVER_HOST entry names the server.
     */
    public static void loadLocalConfig() {
        File file = configFile();
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            byte[] data;
            try {
                // Reads the whole file into one array sized by its length; if the stream ends
                // early, the unread tail stays zero bytes.
                data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                // Closes the stream even when a read throws.
                in.close();
            }
            // Malformed JSON throws a JSONException, which the catch below only logs.
            JSONObject config = new JSONObject(new String(data, "UTF-8"));
            String host = config.optString(MamaMiaCommon.SERVER_HOST_KEY, "");
            // An empty or missing host entry leaves the stored server host unchanged.
            if (host.length() > 0) {
                PreferenceStore.getInstance().putString(MamaMiaCommon.SERVER_HOST_KEY, host);
            }
        } catch (Exception e) {
            Logger.error("CommonUtils", "loadLocalConfig: " + e.getMessage());
        }
    }

    /** Fetches config.json from the server (blocking; run off the UI thread) and applies it. */
    public static void downloadConfig() {
        File file = configFile();
        // Downloads to a .temp file beside config.json, and only a file that exists afterwards is
        // renamed over the saved config.
        String temp = file.getPath() + ".temp";
        try {
            MamaMiaCommon.downloadFile(MamaMiaCommon.getServerUrl() + "res/config.json", true, temp, null, 2);
            File downloaded = new File(temp);
            // If the rename fails, the old config stays in place and the temp file remains on
            // disk.
            if (downloaded.exists() && downloaded.renameTo(file)) {
                loadLocalConfig();
            }
        } catch (Exception e) {
            Logger.error("CommonUtils", "downloadConfig: " + e.getMessage());
        }
    }

    /*--------------------------------------------设备-----------------------------------------------*/

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5,
        // rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToSp(Context context, float px) {
        // Divides by scaledDensity, which includes the user's font scale.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight() {
        Resources res = AppMain.getInstance().getResources();
        // Looks up the platform's status_bar_height dimension by name; gives 0 when the platform
        // does not define it.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static Bitmap captureScreen(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // A view that is not laid out yet has zero size and yields null, since Bitmap.createBitmap
        // rejects zero sizes.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the decor view and its children into a new ARGB_8888 bitmap of the view's size.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    public static void dismissKeyguard() {
        KeyguardManager km = (KeyguardManager) AppMain.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        // When no KeyguardManager is available, nothing happens.
        if (km != null) {
            km.newKeyguardLock("MamaMia").disableKeyguard();
        }
    }

    /** Turns the screen on for a few seconds. */
    @SuppressWarnings("deprecation")
    public static void wakeScreen() {
        PowerManager pm = (PowerManager) AppMain.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MamaMia:wake");
            // The timeout releases the wake lock after 10 s with no release call;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when it is off.
            lock.acquire(10 * 1000);
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty string.
            return "";
        }
    }

    /*--------------------------------------------校验-----------------------------------------------*/

    /** 11 digits starting with 1 (mainland China mobile numbers) */
    public static boolean isMobileNumber(String text) {
        // matches needs the whole text to fit, so leading spaces or a country code make it fail.
        return text != null && text.matches("1\\d{10}");
    }

    /** 6 to 16 characters */
    public static boolean isPasswordLength(String text) {
        // Counts UTF-16 chars, so a character outside the basic plane counts as two.
        return text != null && text.length() >= 6 && text.length() <= 16;
    }

    public static boolean isSixDigitNumber(String text) {
        return text != null && text.matches("\\d{6}");
    }

    public static String trimSpaces(String text) {
        // Throws NullPointerException on null, unlike the checks above; trim also strips control
        // characters below the space.
        return text.trim();
    }

    public static int countOccurrences(String text, String part) {
        int count = 0;
        // Counts without overlap, restarting after each match: "aaaa" with "aa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    /*--------------------------------------------格式-----------------------------------------------*/

    /** Always shows the given number of decimals, with '.' as separator. */
    public static DecimalFormat createDecimalFormatForDigits(int digits) {
        // digits 2 gives the pattern "0.00", so 3 is shown as "3.00"; digits 0 or less gives "0",
        // a whole number.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP makes 0.125 with two digits 0.13, where DecimalFormat's default HALF_EVEN gives
        // 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    public static String formatFileSize(long bytes, int digits) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the size is under 1024 or reaches GB: 1536 bytes with digits 1
        // gives "1.5 KB", and plain bytes always show as a whole number.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return createDecimalFormatForDigits(unit == 0 ? 0 : digits).format(size) + " " + units[unit];
    }

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat on each call avoids sharing a formatter that is not thread-safe;
        // it uses the default time zone and locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatDate(Calendar calendar) {
        return format("yyyy-MM-dd", calendar.getTimeInMillis());
    }

    public static String formatDateTime(Context context, long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    public static String formatDateYmd(Context context, long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String formatTimeHm(Context context, long time) {
        return format("HH:mm", time);
    }

    public static String formatTimeWithWeekday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return format("HH:mm", time) + " " + getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public static String formatYearMonth(long time) {
        return format("yyyy-MM", time);
    }

    // Picker labels. Each parse* reads back what the matching format* wrote, and plain numbers.

    public static String formatYear(int year) {
        return String.valueOf(year);
    }

    public static String formatDay(int day) {
        return String.valueOf(day);
    }

    public static String formatHour(int hour) {
        // Pads to two digits: 7 gives "07".
        return String.format(Locale.US, "%02d", hour);
    }

    public static String formatMinute(int minute) {
        return String.format(Locale.US, "%02d", minute);
    }

    /** Short name of the month, 0 = January */
    public static String getMonthName(int monthIndex) {
        // The array from getShortMonths has a 13th entry, so only indexes 0-11 name real months.
        return DateFormatSymbols.getInstance().getShortMonths()[monthIndex];
    }

    /** dayOfWeek as Calendar.DAY_OF_WEEK, 1 = Sunday */
    public static String getWeekdayName(int dayOfWeek) {
        return getWeekdayNameById(AppMain.getInstance(), dayOfWeek);
    }

    public static String getWeekdayNameById(Context context, int dayOfWeek) {
        // A dayOfWeek outside 1-7 throws ArrayIndexOutOfBoundsException.
        return context.getString(WEEKDAY_NAMES[dayOfWeek - 1]);
    }

    /** 0 = AM, 1 = PM */
    public static String getAmPmText(int amPmIndex) {
        return AppMain.getInstance().getString(amPmIndex == 0 ? R.string.time_picker_am : R.string.time_picker_pm);
    }

    private static int parseNumber(String text) {
        // Keeps only the digits of text, so "12日" gives 12 and "07" gives 7; null or text without
        // digits gives -1, and a digit string too long for an int makes parseInt throw.
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.length() == 0 ? -1 : Integer.parseInt(digits);
    }

    public static int parseYear(String text) {
        return parseNumber(text);
    }

    public static int parseDay(String text) {
        return parseNumber(text);
    }

    public static int parseHour(String text) {
        return parseNumber(text);
    }

    public static int parseMinute(String text) {
        return parseNumber(text);
    }

    /** 0-11 from a month name, or from a month number 1-12; -1 if neither */
    public static int parseMonthIndex(String text) {
        String[] months = DateFormatSymbols.getInstance().getShortMonths();
        // Month names are tried before numbers, so "3" gives 2.
        for (int i = 0; i < 12; i++) {
            if (months[i].equals(text)) {
                return i;
            }
        }
        int number = parseNumber(text);
        return number >= 1 && number <= 12 ? number - 1 : -1;
    }

    /** Calendar.DAY_OF_WEEK of a weekday name, or -1 */
    public static int parseWeekdayIndex(String text) {
        for (int i = 1; i <= 7; i++) {
            // Compares with the app's own weekday strings, so only text from getWeekdayName is
            // recognised.
            if (getWeekdayName(i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** 0 = AM, 1 = PM, -1 for anything else (the blank rows of the column) */
    public static int parseAmPm(String text) {
        // A null text matches neither label and gives -1.
        if (getAmPmText(0).equals(text)) {
            return 0;
        }
        if (getAmPmText(1).equals(text)) {
            return 1;
        }
        return -1;
    }

    /** monthIndex 0-11 */
    public static int getDaysInMonth(int year, int monthIndex) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields so only year and month count; getActualMaximum
        // then gives 29 for February of a leap year.
        calendar.clear();
        calendar.set(year, monthIndex, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Whole months from one time to a later one */
    public static int monthsBetween(long from, long to) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(from);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(to);
        // Counts calendar months and takes one off when to falls on an earlier day of month: the
        // 31st to the 28th of the next month gives 0, and the 15th to the 15th two months later
        // gives 2. Time of day is ignored, and a to earlier than from gives 0.
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        if (b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return Math.max(months, 0);
    }

    private static String unit(Context context, long n, int singular, int plural) {
        // Uses the plural only above 1, so 0 and 1 take the singular string: "0 hour", "1 day", "2
        // days".
        return n + " " + context.getString(n > 1 ? plural : singular);
    }

    /** "d days h hours m minutes", leaving out leading zero parts; under a minute gives time_minute_less. */
    private static String formatSpan(Context context, long ms, boolean withMinutes) {
        // The sign is dropped, so past and future spans read the same.
        ms = Math.abs(ms);
        long days = ms / 86400000L;
        long hours = ms % 86400000L / 3600000L;
        long minutes = ms % 3600000L / 60000L;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(unit(context, days, R.string.time_day, R.string.time_plural_day));
        }
        // Without minutes, a span with days always shows its hours, even 0 ("2 days 0 hour"); with
        // minutes, zero hours are left out ("1 day 5 minutes").
        if (hours > 0 || (days > 0 && !withMinutes)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(unit(context, hours, R.string.time_hour, R.string.time_plural_hour));
        }
        if (withMinutes && minutes > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(unit(context, minutes, R.string.time_minute, R.string.time_plural_minute));
        }
        // Nothing appended means under a minute with minutes shown, or under an hour without them;
        // that gives time_minute_less or "0 hour".
        if (sb.length() == 0) {
            return withMinutes ? context.getString(R.string.time_minute_less)
                    : unit(context, 0, R.string.time_hour, R.string.time_plural_hour);
        }
        return sb.toString();
    }

    /** Age at now in whole months and the days after them, e.g. "3 month 5 days" */
    public static String formatAge(Context context, long birthday, long now) {
        int months = monthsBetween(birthday, now);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(birthday);
        c.add(Calendar.MONTH, months);
        // Counts the days left after adding the whole months to the birthday, e.g. a birthday on
        // the 10th and now on the 15th three months later gives 3 months and 5 days; partial days
        // are dropped and a negative gap becomes 0.
        long days = Math.max(0, (now - c.getTimeInMillis()) / 86400000L);
        String dayText = unit(context, days, R.string.time_day, R.string.time_plural_day);
        return months > 0 ? months + " " + context.getString(R.string.month) + " " + dayText : dayText;
    }

    /** Time from now to t (or since t), down to minutes. */
    public static String formatElapsedTime(Context context, long now, long t, boolean withMinutes) {
        // formatSpan drops the sign, so swapping now and t gives the same text.
        return formatSpan(context, t - now, withMinutes);
    }

    public static String formatDurationBetween(Context context, long start, long end) {
        return formatSpan(context, end - start, true);
    }

    /** Days and hours from start to time */
    public static String formatDurationDaysHours(Context context, long start, long time) {
        return formatSpan(context, time - start, false);
    }

    private static long[] splitPair(String pair) {
        String[] parts = pair.split("#");
        // A missing right half counts as 0, so "5000" gives 5000 and 0; a non-numeric part throws
        // NumberFormatException.
        return new long[]{Long.parseLong(parts[0]), parts.length > 1 ? Long.parseLong(parts[1]) : 0};
    }

    /** Total of a "leftMs#rightMs" pair */
    public static String formatDurationPair(Context context, String pair) {
        long[] ms = splitPair(pair);
        return formatSpan(context, ms[0] + ms[1], true);
    }

    /** Each side of a "leftMs#rightMs" pair */
    public static String formatTickerDuration(Context context, String pair) {
        long[] ms = splitPair(pair);
        return context.getString(R.string.summary_chart_side_left) + " " + formatShortDuration(context, ms[0])
                + " " + context.getString(R.string.summary_chart_side_right) + " " + formatShortDuration(context, ms[1]);
    }

    /** h:mm:ss */
    public static String formatShortDuration(Context context, long ms) {
        long seconds = ms / 1000;
        // Hours are not capped at 24: 90061000 ms gives "25:01:01".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /** Custom repeat interval as days and hours */
    public static String formatReminderInterval(Context context, RepeatRule rule, boolean shortForm) {
        long hours = rule.getCustomHours();
        // Shown as days and hours without minutes: 30 hours gives "1 day 6 hours".
        return formatSpan(context, hours * 3600000L, false);
    }
}
