/*
 * Keeps the built-in tag set of each record type as enums and converts a tag between three forms:
 * the stored label (a numeric id or user text), its string resource id, and its shown text. A
 * numeric id is the hash of an enum constant's name. Its string resource is found by joining the
 * record type's first tag prefix with the number after the constant's last underscore. The single
 * instance owns one comparator that sorts stored tags by enum position, with not-set-yet first.
 * addTagLabel, setTagLabel, loadTagIds, loadTagLabels and replaceTags reach stored RecordTag rows
 * through the app's user data only when the app has some, and they log any exception and return a
 * fallback instead of throwing.
 */
package com.lorsalix.mamamia.util;

import android.content.res.Resources;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.RecordTag;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reached only through getInstance, because the constructor is private.
 */
public class TagManager
{
	private static TagManager instance  = null;
	/**
	 * Created once in the constructor and shared by getComparator, loadTagIds and loadTagLabels.
	 */
	private RecordComparator   comparator = null;

	/**
	 * getId is the value written into stored labels, getOrder is the sort position used by
	 * RecordComparator, and getName is the constant name whose trailing number picks the string
	 * resource.
	 */
	public interface Tag
	{
		int getId();
		String getName();
		int getOrder();
	}

	private TagManager()
	{
		if( comparator == null )
		{
			comparator = new RecordComparator();
		}
	}

	public static TagManager getInstance()
	{
		if( instance == null )
		{
			instance  = new TagManager();
		}
		return instance;
	}

	public RecordComparator getComparator()
	{
		return comparator;
	}

    public static class TagEnums
	{
		private TagEnums(){}

		public enum TagNotSetYet implements Tag
		{
			/**
			 * Order -1 sorts this tag before every other tag, since all other enums start their
			 * order at 0.
			 */
			RECORD_TAG_NOT_SET_YET(-1);
			int index;

			TagNotSetYet(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				// The id is the String hash of the constant name, so renaming a constant changes
				// its id and saved labels holding the old id no longer match any tag.
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagDiaper implements  Tag
		{
			/**
			 * The number after the last underscore, not the order value, selects the string
			 * resource: RECORD_TAG_DIAPER_3 uses the type's prefix followed by 3.
			 */
			RECORD_TAG_DIAPER_1(0),
			RECORD_TAG_DIAPER_2(1),
			RECORD_TAG_DIAPER_3(2);
			int index;

			TagDiaper(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagMood implements  Tag
		{
			RECORD_TAG_MOOD_1(0),
			RECORD_TAG_MOOD_2(1),
			RECORD_TAG_MOOD_3(2),
			RECORD_TAG_MOOD_4(3),
			RECORD_TAG_MOOD_5(4);
			int index;

			TagMood(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagMedicine implements  Tag
		{
			RECORD_TAG_MEDICINE_1(0);
			int index;

			TagMedicine(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagProcedure implements  Tag
		{
			RECORD_TAG_PROCEDURE_1(0),
			RECORD_TAG_PROCEDURE_2(1);
			int index;

			TagProcedure(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagVaccine implements  Tag
		{
			RECORD_TAG_VACCINE_1(0);
			int index;

			TagVaccine(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagDoctorVisit implements  Tag
		{
			RECORD_TAG_DOCTOR_1(0),
			RECORD_TAG_DOCTOR_2(1);
			int index;

			TagDoctorVisit(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagBottle implements  Tag
		{
			RECORD_TAG_BOTTLE_1(0),
			RECORD_TAG_BOTTLE_2(1),
			RECORD_TAG_BOTTLE_3(2),
			RECORD_TAG_BOTTLE_4(3);
			int index;

			TagBottle(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagSolid implements  Tag
		{
			RECORD_TAG_SOLID_1(0),
			RECORD_TAG_SOLID_2(1),
			RECORD_TAG_SOLID_3(2),
			RECORD_TAG_SOLID_4(3),
			RECORD_TAG_SOLID_5(4);
			int index;

			TagSolid(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagUsualCare implements  Tag
		{
			RECORD_TAG_USUAL_CARE_1(0),
			RECORD_TAG_USUAL_CARE_2(1),
			RECORD_TAG_USUAL_CARE_3(2);
			int index;

			TagUsualCare(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagActivity implements  Tag
		{
			RECORD_TAG_ACTIVITY_1(0),
			RECORD_TAG_ACTIVITY_2(1),
			RECORD_TAG_ACTIVITY_3(2),
			RECORD_TAG_ACTIVITY_4(3);
			int index;

			TagActivity(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagHealth implements  Tag
		{
			RECORD_TAG_HEALTH_1(0),
			RECORD_TAG_HEALTH_2(1),
			RECORD_TAG_HEALTH_3(2),
			RECORD_TAG_HEALTH_4(3),
			RECORD_TAG_HEALTH_5(4);
			int index;

			TagHealth(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagMilestone implements  Tag
		{
			/**
			 * Two-digit suffixes work because the number is read from after the last underscore,
			 * so RECORD_TAG_MILESTONE_EVENT_14 gives 14.
			 */
			RECORD_TAG_MILESTONE_EVENT_1(0),
			RECORD_TAG_MILESTONE_EVENT_2(1),
			RECORD_TAG_MILESTONE_EVENT_3(2),
			RECORD_TAG_MILESTONE_EVENT_4(3),
			RECORD_TAG_MILESTONE_EVENT_5(4),
			RECORD_TAG_MILESTONE_EVENT_6(5),
			RECORD_TAG_MILESTONE_EVENT_7(6),
			RECORD_TAG_MILESTONE_EVENT_8(7),
			RECORD_TAG_MILESTONE_EVENT_9(8),
			RECORD_TAG_MILESTONE_EVENT_10(9),
			RECORD_TAG_MILESTONE_EVENT_11(10),
			RECORD_TAG_MILESTONE_EVENT_12(11),
			RECORD_TAG_MILESTONE_EVENT_13(12),
			RECORD_TAG_MILESTONE_EVENT_14(13);
			int index;

			TagMilestone(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}

		public enum TagEdu implements Tag
		{
			RECORD_TAG_EDU_1(0),
			RECORD_TAG_EDU_2(1),
			RECORD_TAG_EDU_3(2),
			RECORD_TAG_EDU_4(3),
			RECORD_TAG_EDU_5(4),
			RECORD_TAG_EDU_6(5),
			RECORD_TAG_EDU_7(6),
			RECORD_TAG_EDU_8(7),
			RECORD_TAG_EDU_9(8),
			RECORD_TAG_EDU_10(9);
			int index;

			TagEdu(int index)
			{
				this.index = index;
			}

			@Override
			public int getId()
			{
				return name().hashCode();
			}

			@Override
			public String getName()
			{
				return name();
			}

			@Override
			public int getOrder()
			{
				return index;
			}
		}
	}

	/**
	 * Raw Comparator that casts both arguments to RecordTag, so it is only meant for lists of
	 * RecordTag.
	 */
	private class RecordComparator implements Comparator
	{

		@Override
		public int compare(Object lhs, Object rhs)
		{
			RecordTag lhsRecord = (RecordTag) lhs;
			RecordTag rhsRecord = (RecordTag) rhs;

			return compareEntries(lhsRecord, rhsRecord);
		}

		/**
		 * Resolves each label to shown text, finds its enum through findTag, and compares enum
		 * order values.
		 */
		public int compareEntries(RecordTag lhs, RecordTag rhs)
		{
			String lhsTagValue;
			String rhsTagValue;

			try
			{
				// A numeric label is a stored tag id, so it is turned back into its shown text,
				// because findTag matches by text.
				Integer lhsTagCode = Integer.parseInt(lhs.label);
				lhsTagValue = AppMain.getInstance().getString(getTagResourceId(lhs.recordType, lhsTagCode));
			}
			catch( Exception e )
			{
				// Non-numeric labels, such as bracketed user labels, are matched by their raw
				// text, and a failed resource lookup also ends up here.
				lhsTagValue = lhs.label;
			}

			try
			{
				Integer rhsTagCode = Integer.parseInt(rhs.label);
				rhsTagValue = AppMain.getInstance().getString(getTagResourceId(rhs.recordType, rhsTagCode));
			}
			catch( Exception e )
			{
				rhsTagValue = rhs.label;
			}

			Tag lhsTagEnum = findTag(lhs.recordType, lhsTagValue);
			Tag rhsTagEnum = findTag(rhs.recordType, rhsTagValue);

			if (lhsTagEnum != null && rhsTagEnum != null)
			{
				int lhsOrder = lhsTagEnum.getOrder();
				int rhsOrder = rhsTagEnum.getOrder();

				// Orders are small indexes, so the subtraction cannot overflow; not-set-yet (-1)
				// against DIAPER_2 (1) gives -2, placing not-set-yet first.
				return lhsOrder-rhsOrder;
			}
			else if (lhsTagEnum == null)
			{
				// A label findTag cannot match is placed after a matched one.
				return 1;
			}
			else
			{
				return -1;
			}
		}
	}

	/**
	 * Builds a new array of the type's enum constants in declaration order, which here equals
	 * their order values; a type with no case gets null, which callers treat as having no built-in
	 * tags.
	 */
	public Tag[] getTags(RecordType type)
	{
		Enum<?>[] selectedTags = null;
		switch( type )
		{
			case RECORD_DIAPER:
				selectedTags = TagEnums.TagDiaper.values();
				break;
			case RECORD_MOOD:
				selectedTags = TagEnums.TagMood.values();
				break;
			case RECORD_MEDICINE:
				selectedTags = TagEnums.TagMedicine.values();
				break;
			case RECORD_PROCEDURE:
				selectedTags = TagEnums.TagProcedure.values();
				break;
			case RECORD_VACCINE:
				selectedTags = TagEnums.TagVaccine.values();
				break;
			case RECORD_DOCTOR_VISIT:
				selectedTags = TagEnums.TagDoctorVisit.values();
				break;
			case RECORD_BOTTLE:
				selectedTags = TagEnums.TagBottle.values();
				break;
			case RECORD_SOLID:
				selectedTags = TagEnums.TagSolid.values();
				break;
			case RECORD_USUAL_CARE:
				selectedTags = TagEnums.TagUsualCare.values();
				break;
			case RECORD_ACTIVITY:
				selectedTags = TagEnums.TagActivity.values();
				break;
			case RECORD_HEALTH:
				selectedTags = TagEnums.TagHealth.values();
				break;
			case RECORD_MILESTONE_EVENT:
				selectedTags = TagEnums.TagMilestone.values();
				break;
			case RECORD_EDU:
				selectedTags = TagEnums.TagEdu.values();
				break;
			default:
				break;
		}

		Tag[] ret = null;

		if (selectedTags != null)
		{
			// Copied element by element because the Enum<?>[] from values() cannot be returned as
			// Tag[] directly.
			ret = new Tag[selectedTags.length];
			for (int i = 0; i < selectedTags.length; i++)
			{
				ret[i] = (Tag)selectedTags[i];
			}
		}

		return ret;
	}

	/**
	 * nameId is the string resource naming the record type and is mapped back to a RecordType; a
	 * diaper type yields four ids, not-set-yet then DIAPER_1 to DIAPER_3, and a type without
	 * built-in tags yields an empty array.
	 */
	public int[] getTagIds(int nameId)
	{
		int[] ids = null;
		RecordType type = CommonUtils.recordTypeFromStringId(nameId);
		Tag[] tags = getTags(type);
		if( tags == null )
		{
			ids = new int[0];
		}
		else
		{
			// first entry is always the "not set yet" tag
			ids = new int[tags.length + 1];
			ids[0] = TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId();

			for (int i = 1; i < ids.length; i++)
			{
				ids[i] = tags[i - 1].getId();
			}
		}
		return ids;
	}

	/**
	 * A resource text only has to end with tagValue, and the first enum in declaration order that
	 * matches wins; null comes back when nothing matches or the type has no prefixes or no
	 * built-in tags.
	 */
	public Tag findTag(RecordType recordType, String tagValue)
	{
		Tag tag = null;

		AppMain app = AppMain.getInstance();
		Resources resources = app.getResources();
		String   packageName = app.getPackageName();

		// Checked before the prefixes, so the not-set-yet text resolves for every record type,
		// including types without built-in tags.
		if( app.getString(R.string.not_set_yet).equals( tagValue ) )
		{
			tag = TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET;
		}
		else
		{
			String[] tagPrefix = recordType.getTagPrefixes();

			if (tagPrefix != null)
			{
				// Only the first prefix is used to build resource names.
				String tagStringPrefix = tagPrefix[0];
				Tag[] enums = getTags(recordType);

				if (enums != null)
				{
					for (Tag enumTag : enums)
					{
						String enumTagName = enumTag.getName();
						// For RECORD_TAG_MOOD_4 this parses 4, and the text compared is the
						// resource named prefix plus 4.
						int enumTagId = Integer.parseInt(enumTagName.substring(enumTagName.lastIndexOf("_") + 1));
						if( app.getString(resources.getIdentifier(tagStringPrefix + enumTagId, "string", packageName)).endsWith( tagValue ) )
						{
							tag = enumTag;
							break;
						}
					}
				}
			}
		}
		return tag;
	}

	/**
	 * Not-set-yet, and types with no built-in tags or no prefixes, give R.string.not_set_yet; a
	 * matched enum gives the resource named prefix plus its trailing number; an id matching no
	 * enum gives -1.
	 */
	public int getTagResourceId(RecordType recordType, int tagId)
	{
		if( tagId == TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId() )
		{
			return R.string.not_set_yet;
		}

		AppMain app = AppMain.getInstance();
		String packageName = app.getPackageName();
		Resources resources = app.getResources();

		Tag[] tags = getTags(recordType);

		if( tags == null )
		{
			return R.string.not_set_yet;
		}

		String[] tagPrefix = recordType.getTagPrefixes();

		if (tagPrefix != null)
		{
			// there is only one tag prefix
			tagPrefix = new String[]{tagPrefix[0]};

			for (Tag tag : tags)
			{
				if (tagId == tag.getId())
				{
					String tagName = tag.getName();

					int enumTagId = Integer.parseInt(tagName.substring(tagName.lastIndexOf("_") + 1));

					// Android's getIdentifier returns 0 when no string with that name exists.
					return resources.getIdentifier(tagPrefix[0] + enumTagId, "string", packageName);

				}
			}
		}
		else
		{
			return R.string.not_set_yet;
		}

		return -1;
	}

	/**
	 * Turns shown text into its resource id as a decimal string; text that neither matches a tag
	 * nor parses as a number is returned unchanged, and a number matching no tag of a type with
	 * built-in tags returns "-1".
	 */
	public String formatTag(RecordType recordType, String tag)
	{
		String translatedTag = resolveTagId(recordType, tag);

		try
		{
			Integer tagCode = Integer.parseInt(translatedTag);
			int resourceId = getTagResourceId(recordType, tagCode);

			return String.valueOf(resourceId);
		}
		catch( Exception e )
		{
		}

		return tag;
	}

	public String resolveTagId(RecordType recordType, String tagValue)
	{
		Tag tag = findTag(recordType, tagValue);

		// -1 doubles as the no-match marker, and the text passes through unchanged when no tag is
		// found.
		int tagId = tag == null ? -1 : tag.getId();

		if (tagId != -1)
		{
			return String.valueOf(tagId);
		}
		else
		{
			return tagValue;
		}
	}

	/**
	 * Reverses the stored form: a numeric id becomes its shown text, while non-numeric labels, or
	 * ids whose resource lookup throws such as the -1 from an unmatched id, come back as given.
	 */
	public String getTagText(RecordType recordType, String tag)
	{
		try
		{
			Integer tagCode = Integer.parseInt(tag);
			int resourceId = getInstance().getTagResourceId(recordType, tagCode);
			String tagText = AppMain.getInstance().getString(resourceId);
			return tagText;
		}
		catch( Exception e )
		{
		}

		return tag;
	}
    
    /**
     * Returns true only when a new user label was inserted; a value equal to a built-in tag text
     * or an already stored label is not added.
     */
    public boolean addTagLabel(String tagCode, RecordType recordType, String value)
    {
    	boolean bResult = false;
    	
    	try
    	{
    		boolean bInSystemTags = false;
    		// The ids include not-set-yet, so its text also counts as a built-in tag.
    		int[] ids = getTagIds(recordType.getNameResId());
    		for( int id : ids )
    		{
    			String systemTagValue = AppMain.getInstance().getResources().getString(getTagResourceId(recordType, id));
    			if( systemTagValue.compareTo(value) == 0 )
    			{
    				bInSystemTags = true;
    				break;
    			}
    		}
    		
    		// Stored labels come back as shown text, so user labels still carry their brackets,
    		// which is why both the plain and the bracketed forms are compared.
    		String[] labels = loadTagLabels(tagCode, recordType, false);
    		boolean bInUserTags = false;
    		for( String label : labels )
    		{
    			if( label.compareTo(value) == 0 || label.compareTo("[ " + value + " ]") == 0 )
    			{
    				bInUserTags = true;
    				break;
    			}
    		}
    		
    		if( !bInSystemTags && !bInUserTags )
    		{
    			RecordTag recordTag = new RecordTag();
    			recordTag.tagCode = tagCode;
    			recordTag.recordType = recordType;
    			// user-defined labels are stored in brackets
    			recordTag.label = "[ " + value + " ]";

				// Without user data nothing is saved and false is returned.
				if( AppMain.getInstance().hasUserData() )
				{
					AppMain.getInstance().getUserData().insertTag(recordTag);
					bResult = true;
				}
    		}
    	}
    	catch( Exception e )
    	{
    		Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
    	}
    	
    	return bResult;
    }

	/**
	 * A value equal to a built-in tag text is stored as that tag's numeric id; any other text is
	 * stored exactly as given, without the brackets addTagLabel adds, and nothing is written
	 * without user data.
	 */
	public void setTagLabel(String tagCode, RecordType recordType, String value)
	{
		try
		{
			int[] ids = getTagIds(recordType.getNameResId());
			for( int id : ids )
			{
				String systemTagValue = AppMain.getInstance().getResources().getString(getTagResourceId(recordType, id));
				if( systemTagValue.compareTo(value) == 0 )
				{
					value = String.valueOf(id);
					break;
				}
			}

			RecordTag recordTag = new RecordTag();
			recordTag.tagCode = tagCode;
			recordTag.recordType = recordType;
			recordTag.label = value;

			if( AppMain.getInstance().hasUserData() )
			{
				AppMain.getInstance().getUserData().updateTag(recordTag);
			}
		}
		catch( Exception e )
		{
			Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
		}
	}
    
    /**
     * Returns the stored labels in comparator order without converting them, so built-in tags
     * appear as numeric ids and user tags as raw text; the array stays empty without user data.
     */
    public String[] loadTagIds(String tagCode, RecordType recordType)
    {
    	String[] tags = new String[0];

    	try
    	{
			List<RecordTag> records = new ArrayList<>();

			if(AppMain.getInstance().hasUserData())
			{
				records = AppMain.getInstance().getUserData().getRecordTags(tagCode, recordType.getCode());
			}
    		Collections.sort(records, comparator);

			tags = new String[records.size()];
    		for (int i = 0; i < records.size(); i++)
    		{
    			tags[i] = records.get(i).label;
    		}
    	}
    	catch( Exception e )
    	{
    		Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
    	}
    	
    	return tags;
    }

    /**
     * Same rows as loadTagIds, but each label is turned into shown text, and sorting is optional
     * so callers comparing contents can skip it.
     */
    public String[] loadTagLabels(String tagCode, RecordType recordType, boolean bSort)
    {
    	String[] labels = new String[0];

    	try
    	{
			List<RecordTag> records = new ArrayList<>();

			if(AppMain.getInstance().hasUserData())
			{
				records = AppMain.getInstance().getUserData().getRecordTags(tagCode, recordType.getCode());
			}
    		if( bSort)
    		{
        		Collections.sort(records, comparator);
    		}
    		List<String> labelList = new ArrayList<>();
    		for( int i=0; i<records.size(); i++ )
    		{
    			RecordTag record = records.get(i);
                try
                {
                	Integer tagCode2 = Integer.parseInt(record.label);
                	int resId = getTagResourceId(recordType, tagCode2);
                	// An id matching no enum yields -1 and the row is left out, so the result can
                	// be shorter than the stored rows.
                	if( resId != -1 )
                	{
                		labelList.add(AppMain.getInstance().getString(resId));
                	}
                }
                catch( Exception e1 )
                {
                	// Non-numeric labels, and numeric ones whose resource text cannot be read, are
                	// shown as stored.
                	labelList.add(record.label);
                }
    		}
    		
    		labels = new String[labelList.size()];
    		for( int i=0; i<labelList.size(); i++ )
    		{
    			labels[i] = labelList.get(i);
    		}
    	}
    	catch( Exception e )
    	{
    		Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
    	}
    	
    	return labels;
    }
    
  /**
   * Deletes the stored tags of tagCode and type, then writes one row per built-in id with
   * not-set-yet first, and returns their shown texts in that same order; any exception yields
   * null, while the loaders return an empty array instead.
   */
  public String[] replaceTags(String tagCode, RecordType recordType)
  {
	  String[] tags = null;
	  
	  try 
	  {
		  if(AppMain.getInstance().hasUserData())
		  {
			AppMain.getInstance().getUserData().deleteTags(tagCode, recordType.getCode());
		  }
		  // For a diaper type this writes four rows: not-set-yet and the three diaper tags.
		  int[] ids = getTagIds(recordType.getNameResId());
		  tags = new String[ids.length];
		  for( int i=0; i<ids.length; i++ )
		  {
			  String tag = String.valueOf(ids[i]);
			  
			  RecordTag recordTag = new RecordTag();
			  recordTag.tagCode = tagCode;
			  recordTag.recordType = recordType;
			  recordTag.label = tag;

			  if(AppMain.getInstance().hasUserData())
			  {
				AppMain.getInstance().getUserData().insertTag(recordTag);
			  }
			  
			  tags[i] = getTagText(recordType, tag);
		  } 
	  }
	  catch( Exception e )
	  {
		  Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
		  tags = null;
	  }
	  
	  return tags;
  }

  // Returns false only when the given labels match the built-in tag set; true otherwise.
  public boolean containsAllTags(String tagCode, RecordType recordType, String[] ...tags)
  {
	  // With no arrays passed, the stored labels of tagCode are checked instead; only the first
	  // array is ever read.
	  if( tags.length == 0 )
	  {
		  tags = new String[][]{ loadTagLabels(tagCode, recordType, false) };
	  }
	  
	  int[] ids = getTagIds(recordType.getNameResId());
	  
	  // A different count already differs from the built-in set, such as five stored labels
	  // against the four diaper ids.
	  if( ids.length != tags[0].length )
	  {
		  return true;
	  }
	  
	  ArrayList<String> tagList = new ArrayList<String>();
	  
	  AppMain app = AppMain.getInstance();

	  // Built-in texts include not-set-yet, matching the count taken from getTagIds.
	  for(int id : ids)
	  {
		  tagList.add(app.getResources().getString(getTagResourceId(recordType, id)));
	  }

	  // Each given label must be one of the built-in texts, in any order.
	  for( String tmpTag : tags[0] )
	  {
		  if (!tagList.contains(tmpTag))
		  {
			  return true;
		  }
	  }

	  return false;
  }
	
}
