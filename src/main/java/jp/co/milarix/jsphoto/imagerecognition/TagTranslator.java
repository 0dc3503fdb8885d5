/*
 * Maps recognition tag strings to display data: a category number and a localized title looked up
 * from string resources. The static table is sorted once at class load so that translate can
 * binary-search it by tag; unknown tags throw. The meal entry is a subclass that uses the photos'
 * earliest and latest capture times to switch its title to a breakfast or lunch variant.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class TagTranslator {
	/**
	 * Entries may be listed in any order; the static block below reorders them, and lookups depend
	 * on that.
	 */
	private static TranslateInfo[] MAP = { 
		new TranslateInfo("animal", 12),
		new TranslateInfo("aquarium", 2),
		new TranslateInfo("baseball", 7),
		new TranslateInfo("basketball", 7),
		new TranslateInfo("birthday", 9),
		new TranslateInfo("camp", 2),
		new TranslateInfo("car", 2),
		new TranslateInfo("cycling", 2),
		new TranslateInfo("drink", 9),
		new TranslateInfo("face", 0),
		new TranslateInfo("festival", 2),
		new TranslateInfo("fireworks", 1),
		new TranslateInfo("surf", 2),
		new TranslateInfo("flower", 13),
		new TranslateInfo("golf", 7),
		new TranslateInfo("illumination", 23),
		new TranslateInfo("label", 16),
		new TranslateInfo("live", 22),
		new MealTranslateInfo("meal", 6),
		new TranslateInfo("nail", 13),
		new TranslateInfo("name_card", 16),
		new TranslateInfo("night_view", 23),
		new TranslateInfo("park", 2),
		new TranslateInfo("plane", 2),
		new TranslateInfo("river", 2),
		new TranslateInfo("run", 7),
		new TranslateInfo("scene", 23),
		new TranslateInfo("school_event", 24),
		new TranslateInfo("ship", 2),
		new TranslateInfo("soccer", 7),
		new TranslateInfo("sportsday", 24),
		new TranslateInfo("building", 21),
		new TranslateInfo("temple", 21),
		new TranslateInfo("tennis", 7),
		new TranslateInfo("theme_park", 2),
		new TranslateInfo("train", 2),
		new TranslateInfo("wedding", 3),
		new TranslateInfo("whiteboard", 5),
		new TranslateInfo("wintersports", 2),
		new TranslateInfo("baby", 11),
		new TranslateInfo("sports", 7),
		new TranslateInfo("marine", 2),
		new TranslateInfo("outdoor", 2),
		new TranslateInfo("20thCeremony", 3),
		new TranslateInfo("AutumnLeaves", 2),
		new TranslateInfo("CherryBlossom", 2),
		new TranslateInfo("sitigosan", 3),
	};
	
	static {
		// Must run before any translate call; the sort and the search share COMPARATOR, so the
		// array ends up ordered by tag hash code.
		Arrays.sort(MAP, TranslateInfo.COMPARATOR);
	}

	/**
	 * Returns the shared table entry for an exact, case-sensitive tag match; a tag not in MAP
	 * gives a negative index and an IllegalArgumentException with no message.
	 */
	public static TranslateInfo translate(String tag) throws IllegalArgumentException {
		int index = Arrays.binarySearch(
			MAP, 
			tag, 
			TranslateInfo.COMPARATOR);
		if (index < 0) throw new IllegalArgumentException();
		else return MAP[index];
	}

	public static class TranslateInfo {
		private String tag;
		private int category;

		TranslateInfo(String tag, int category) {
			this.tag = tag;
			this.category = category;
		}

		/**
		 * A null cc skips conversion, so the plain tag's title is used.
		 */
		public String getTitle(Context context, ConvertCondition cc) {
			String exchangedTag = tag;
			if (cc != null && needConvert(cc)) {
				exchangedTag = convert(tag, cc); 
			}
			
			// The resource name is the prefix plus the possibly converted tag, e.g.
			// "imagerecognition_key_meal_lunch". getIdentifier returns 0 when no such string
			// exists, and getString(0) then throws Resources.NotFoundException.
			int resourceId = context.getResources().getIdentifier(
					"imagerecognition_key_" + exchangedTag, 
					"string", 
					"jp.co.milarix.jsphoto");
			String title = context.getResources().getString(resourceId);
			return title;
		}

		/**
		 * Base entries never convert; MealTranslateInfo overrides this and convert.
		 */
		protected boolean needConvert(ConvertCondition cc) {
			return false;
		}

		protected String convert(String tag, ConvertCondition cc) {
			return tag;
		}
		
		/**
		 * Offsets the table value by 20000, e.g. meal's 6 becomes 20006.
		 */
		public int getCategory() {
			return category + 20000;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equal to another entry or to a String with the same tag; anything else falls back to
			// identity.
			if (o instanceof TranslateInfo) return tag.equals(((TranslateInfo) o).tag);
			else if (o instanceof String) return tag.equals(o.toString());
			else return super.equals(o);
		}

		/**
		 * Raw comparator used both for sorting, where it gets two entries, and by binarySearch,
		 * where lhs is the array element and rhs the String key; rhs is read through toString,
		 * which for an entry is its tag.
		 */
		static final Comparator COMPARATOR = new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				TranslateInfo info = (TranslateInfo) lhs;
				String tag = rhs.toString();
				// Matching tags give 0; otherwise order follows String.hashCode of the tags, not
				// alphabetical order.
				return info.tag.equals(tag) ? 0 : (info.tag.hashCode() > tag.hashCode() ? 1 : -1);
			}
		};
		
		@Override
		public String toString() {
			return tag;
		}

		/**
		 * Capture-time range in epoch milliseconds that MealTranslateInfo reads; both values stay
		 * 0 until set.
		 */
		public static final class ConvertCondition {
			private long mDatePhotoMin;
			private long mDatePhotoMax;

			public long getDatePhotoMax() {
				return mDatePhotoMax;
			}

			public void setDatePhotoMax(long datePhotoMax) {
				mDatePhotoMax = datePhotoMax;
			}

			public long getDatePhotoMin() {
				return mDatePhotoMin;
			}

			public void setDatePhotoMin(long datePhotoMin) {
				mDatePhotoMin = datePhotoMin;
			}
		}
	}

	public static class MealTranslateInfo extends TranslateInfo {
		public MealTranslateInfo(String tag, int category) {
			super(tag, category);
		}

		@Override
		protected boolean needConvert(ConvertCondition cc) {
			// Times are read in the device's default time zone.
			Calendar min = Calendar.getInstance();
			Calendar max = Calendar.getInstance();
			long datePhotoMin = cc.getDatePhotoMin();
			long datePhotoMax = cc.getDatePhotoMax();
			min.setTimeInMillis(datePhotoMin);
			max.setTimeInMillis(datePhotoMax);
			
			// Conversion applies when the range fits breakfast or lunch as the two helpers below
			// define them.
			return isBreakfast(min, max) || isLunch(min, max);
		}

		@Override
		protected String convert(String tag, ConvertCondition cc) {
			Calendar min = Calendar.getInstance();
			Calendar max = Calendar.getInstance();
			long datePhotoMin = cc.getDatePhotoMin();
			long datePhotoMax = cc.getDatePhotoMax();
			min.setTimeInMillis(datePhotoMin);
			max.setTimeInMillis(datePhotoMax);
			
			// Breakfast is checked first, so a range that matches it never becomes lunch.
			if (isBreakfast(min, max)) return tag + "_breakfast";
			else if (isLunch(min, max)) return tag + "_lunch";
			else return tag; 
		}
		
		private boolean isBreakfast(Calendar min, Calendar max) {
			Calendar maxLimit = Calendar.getInstance();
			maxLimit.setTimeInMillis(max.getTimeInMillis());
			maxLimit.set(Calendar.HOUR_OF_DAY, 9);
			maxLimit.set(Calendar.MINUTE, 0);
			maxLimit.set(Calendar.SECOND, 0);
			maxLimit.set(Calendar.MILLISECOND, 0);

			// Only the hour of min is checked, and max is compared with 09:00:00.000 on max's own
			// day; e.g. min 07:30 and max 08:45 give true, while min 06:50 gives false.
			return (7 <= min.get(Calendar.HOUR_OF_DAY) && max.compareTo(maxLimit) <= 0);
		}

		private boolean isLunch(Calendar min, Calendar max) {
			Calendar maxLimit = Calendar.getInstance();
			maxLimit.setTimeInMillis(max.getTimeInMillis());
			maxLimit.set(Calendar.HOUR_OF_DAY, 14);
			maxLimit.set(Calendar.MINUTE, 0);
			maxLimit.set(Calendar.SECOND, 0);
			maxLimit.set(Calendar.MILLISECOND, 0);

			// Same rule with an 11 o'clock start hour and a 14:00 limit: min 11:10 and max 13:30
			// give "meal_lunch".
			return (11 <= min.get(Calendar.HOUR_OF_DAY) && max.compareTo(maxLimit) <= 0);
		}

	}
}
