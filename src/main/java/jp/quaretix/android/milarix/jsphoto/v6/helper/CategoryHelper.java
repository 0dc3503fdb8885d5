/*
 * Maps a numeric photo category to its display resources: small, regular and large icons, a
 * localized name, and an opaque or transparent color, each read from the Context's Resources.
 * Every lookup first compares the full value against a few DBParams constants. It then reduces the
 * value with % 10000 and switches on base codes 0–16 and 20–24, which map to the same themes in
 * every method. getUneditCategory produces the shifted values that this reduction folds back. The
 * methods differ in whether they accept null and in what they return for codes with no mapping:
 * null for icons, the "other" label for names, and the unedit color for colors.
 */
package jp.quaretix.android.milarix.jsphoto.v6.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * カテゴリの色やアイコンについてのヘルパー<br>
 * 
 */
public final class CategoryHelper {

	/**
	 * Null is shown as the unedited icon; the check must come before the switch, because switching
	 * on a null Integer throws NullPointerException.
	 */
	public static final Drawable getIconSmall(Context context, Integer category) {
		if(category == null) {
			return context.getResources().getDrawable(R.drawable.ic_unedit_small);
		}
		
		// These constants are compared with the full value before any reduction, so they take
		// priority over a base code that the modulo would produce.
		switch(category) {
		case DBParams.CATEGORY_FAVORITE: // お気に入り
			return context.getResources().getDrawable(R.drawable.ic_favorite_small);

		// The unedit constant shows the same icon as a null category.
		case DBParams.CATEGORY_OTHER_UNEDIT: // 未編集
			return context.getResources().getDrawable(R.drawable.ic_unedit_small);

		default:
			// 未編集カテゴリは元のカテゴリ + 10000
			int baseCategory = category % 10000;
			
			// For a shifted value the first modulo recovers the base code, e.g. 10008 % 10000 = 8
			// selects the birthday icon; the result already lies within ±9999, so % 20000 leaves
			// it unchanged. Java keeps the sign of a negative input, so -3 stays -3 and matches no
			// case.
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getDrawable(R.drawable.ic_birthday_small);
			case 11:
				return context.getResources().getDrawable(R.drawable.ic_family_small);
			case 3:
				return context.getResources().getDrawable(R.drawable.ic_anniversary_small);
			case 4:
				return context.getResources().getDrawable(R.drawable.ic_wedding_small);
			case 9:
				return context.getResources().getDrawable(R.drawable.ic_party_small);
			case 5:
				return context.getResources().getDrawable(R.drawable.ic_business_small);
			case 15:
				return context.getResources().getDrawable(R.drawable.ic_koibito_small);
			case 14:
				return context.getResources().getDrawable(R.drawable.ic_friend_small);
			case 2:
				return context.getResources().getDrawable(R.drawable.ic_goingout_small);
			case 10:
				return context.getResources().getDrawable(R.drawable.ic_travel_small);
			case 1:
				return context.getResources().getDrawable(R.drawable.ic_events_small);
			case 7:
				return context.getResources().getDrawable(R.drawable.ic_sport_small);
			case 12:
				return context.getResources().getDrawable(R.drawable.ic_animal_small);
			case 6:
				return context.getResources().getDrawable(R.drawable.ic_meal_small);
			case 13:
				return context.getResources().getDrawable(R.drawable.ic_hobby_small);
			case 16:
				return context.getResources().getDrawable(R.drawable.ic_memo_small);
				
			case 21:
				return context.getResources().getDrawable(R.drawable.ic_building_small);
			case 20:
				return context.getResources().getDrawable(R.drawable.ic_art_small);
			case 24:
				return context.getResources().getDrawable(R.drawable.ic_school_small);
			case 22:
				return context.getResources().getDrawable(R.drawable.ic_music_small);
			case 23:
				return context.getResources().getDrawable(R.drawable.ic_scenery_small);
				
			// Code 0 is its own entry, the "other" icon, distinct from the unmapped codes that
			// return null below.
			case 0:
				return context.getResources().getDrawable(R.drawable.ic_other_small);

			}

			// Any reduced code outside 0–16 and 20–24, such as 17 or 10019, ends here and yields
			// null, so callers must allow for a missing icon.
			return null;
		}
		
	}
	
	/**
	 * Same lookup as getIconSmall at the regular size; null and the unedit constant give
	 * ic_unedit, and favorite uses jsphoto_ic_favorite.
	 */
	public static final Drawable getIcon(Context context, Integer category) {
		if (category == null) {
			return context.getResources().getDrawable(R.drawable.ic_unedit);
		}
		
		switch(category) {
		case DBParams.CATEGORY_FAVORITE: // お気に入り
			return context.getResources().getDrawable(R.drawable.jsphoto_ic_favorite);

		case DBParams.CATEGORY_OTHER_UNEDIT: // 未編集
			return context.getResources().getDrawable(R.drawable.ic_unedit);

		default:
			// Same reduction as in getIconSmall: 10014 becomes 14, the friend icon.
			int baseCategory = category % 10000;
			
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getDrawable(R.drawable.ic_birthday);
			case 11:
				return context.getResources().getDrawable(R.drawable.ic_family);
			case 3:
				return context.getResources().getDrawable(R.drawable.ic_anniversary);
			case 4:
				return context.getResources().getDrawable(R.drawable.ic_wedding);
			case 9:
				return context.getResources().getDrawable(R.drawable.ic_party);
			case 5:
				return context.getResources().getDrawable(R.drawable.ic_business);
			case 15:
				return context.getResources().getDrawable(R.drawable.ic_koibito);
			case 14:
				return context.getResources().getDrawable(R.drawable.ic_friend);
			case 2:
				return context.getResources().getDrawable(R.drawable.ic_goingout);
			case 10:
				return context.getResources().getDrawable(R.drawable.ic_travel);
			case 1:
				return context.getResources().getDrawable(R.drawable.ic_events);
			case 7:
				return context.getResources().getDrawable(R.drawable.ic_sport);
			case 12:
				return context.getResources().getDrawable(R.drawable.ic_animal);
			case 6:
				return context.getResources().getDrawable(R.drawable.ic_meal);
			case 13:
				return context.getResources().getDrawable(R.drawable.ic_hobby);
			case 16:
				return context.getResources().getDrawable(R.drawable.ic_memo);
			case 24:
				return context.getResources().getDrawable(R.drawable.ic_school);
			case 21:
				return context.getResources().getDrawable(R.drawable.ic_building);
			case 22:
				return context.getResources().getDrawable(R.drawable.ic_music);
			case 23:
				return context.getResources().getDrawable(R.drawable.ic_scenery);
			case 20:
				return context.getResources().getDrawable(R.drawable.ic_art);
				
			case 0:
				return context.getResources().getDrawable(R.drawable.ic_other);

			}

			// Unmapped codes give null here as well.
			return null;
		}
		
	}
	

	/**
	 * Takes a primitive int, so there is no null case, and the favorite constant has no branch of
	 * its own; it is resolved through the modulo like an ordinary code.
	 */
	public static final Drawable getIconLarge(Context context, int category) {
		// Computed before the unedit check but used only in the else branch; for the unedit
		// constant itself the value is ignored.
		int baseCategory = category % 10000;
		
		if(category == DBParams.CATEGORY_OTHER_UNEDIT) {
			return context.getResources().getDrawable(R.drawable.ic_unedit_large);
		} else {
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getDrawable(R.drawable.ic_birthday_large);
			case 11:
				return context.getResources().getDrawable(R.drawable.ic_family_large);
			case 3:
				return context.getResources().getDrawable(R.drawable.ic_anniversary_large);
			case 4:
				return context.getResources().getDrawable(R.drawable.ic_wedding_large);
			case 9:
				return context.getResources().getDrawable(R.drawable.ic_party_large);
			case 5:
				return context.getResources().getDrawable(R.drawable.ic_business_large);
			case 15:
				return context.getResources().getDrawable(R.drawable.ic_koibito_large);
			case 14:
				return context.getResources().getDrawable(R.drawable.ic_friend_large);
			case 2:
				return context.getResources().getDrawable(R.drawable.ic_goingout_large);
			case 10:
				return context.getResources().getDrawable(R.drawable.ic_travel_large);
			case 1:
				return context.getResources().getDrawable(R.drawable.ic_events_large);
			case 7:
				return context.getResources().getDrawable(R.drawable.ic_sport_large);
			case 12:
				return context.getResources().getDrawable(R.drawable.ic_animal_large);
			case 6:
				return context.getResources().getDrawable(R.drawable.ic_meal_large);
			case 13:
				return context.getResources().getDrawable(R.drawable.ic_hobby_large);
			case 16:
				return context.getResources().getDrawable(R.drawable.ic_memo_large);
				
			case 21:
				return context.getResources().getDrawable(R.drawable.ic_building_large);
			case 20:
				return context.getResources().getDrawable(R.drawable.ic_art_large);
			case 24:
				return context.getResources().getDrawable(R.drawable.ic_school_large);
			case 22:
				return context.getResources().getDrawable(R.drawable.ic_music_large);
			case 23:
				return context.getResources().getDrawable(R.drawable.ic_scenery_large);
				
			case 0:
				return context.getResources().getDrawable(R.drawable.ic_other_large);

			}
			// Returns null for reduced codes outside 0–16 and 20–24.
			return null;
		}
	}

	/**
	 * Resolves the localized label; CATEGORY_ALL and the unedit constant get their own strings and
	 * are matched on the full value.
	 */
	public static final CharSequence getName(Context context, int category) {
		// A shifted code shares its base label: 10023 % 10000 = 23 gives the scenery name.
		int baseCategory = category % 10000;
		
		switch(category) {
		// CATEGORY_ALL has a name and colors but no branch in any icon method, where it goes
		// through the modulo instead.
		case DBParams.CATEGORY_ALL: // すべて
			return context.getResources().getString(R.string.category_all);
		case DBParams.CATEGORY_OTHER_UNEDIT: // 未編集
			return context.getResources().getString(R.string.category_unedit);
		default:
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getString(R.string.category_birthday);
			case 11:
				return context.getResources().getString(R.string.category_family);
			case 3:
				return context.getResources().getString(R.string.category_anniversary);
			case 4:
				return context.getResources().getString(R.string.category_wedding);
			case 9:
				return context.getResources().getString(R.string.category_party);
			case 5:
				return context.getResources().getString(R.string.category_business_work);
			case 15:
				return context.getResources().getString(R.string.category_lover);
			case 14:
				return context.getResources().getString(R.string.category_friend);
			case 2:
				return context.getResources().getString(R.string.category_goingout);
			case 10:
				return context.getResources().getString(R.string.category_travel);
			case 1:
				return context.getResources().getString(R.string.category_events);
			case 7:
				return context.getResources().getString(R.string.category_sports);
			case 12:
				return context.getResources().getString(R.string.category_animal);
			case 6:
				return context.getResources().getString(R.string.category_meal);
			case 13:
				return context.getResources().getString(R.string.category_hobby);
			case 16:
				return context.getResources().getString(R.string.category_memo);
				
			case 21:
				return context.getResources().getString(R.string.category_building);
			case 20:
				return context.getResources().getString(R.string.category_art);
			case 24:
				return context.getResources().getString(R.string.category_school);
			case 22:
				return context.getResources().getString(R.string.category_music);
			case 23:
				return context.getResources().getString(R.string.category_scenery);
				
			case 0:
				return context.getResources().getString(R.string.category_other);
				
			}
			// Unlike the icon lookups this never returns null: any unmapped code gets the same
			// label as code 0.
			return context.getResources().getString(R.string.category_other);
		}
	}
	
	/**
	 * Returns the transparent color variant; favorite, all and unedit are matched on the full
	 * value before the reduction.
	 */
	public static final int getColorTransparent(Context context, int category) {
		switch(category) {
		case DBParams.CATEGORY_FAVORITE: // お気に入り
			return context.getResources().getColor(R.color.category_favorite_transparent);

		case DBParams.CATEGORY_ALL: // すべて
			return context.getResources().getColor(R.color.category_all_transparent);
			
		case DBParams.CATEGORY_OTHER_UNEDIT: // 未編集
			return context.getResources().getColor(R.color.category_unedit_transparent);

		default:
			int baseCategory = category % 10000;
			
			// Example: 10005 % 10000 = 5 selects the business/work color.
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getColor(R.color.category_birthday_transparent);
			case 11:
				return context.getResources().getColor(R.color.category_family_transparent);
			case 3:
				return context.getResources().getColor(R.color.category_anniversary_transparent);
			case 4:
				return context.getResources().getColor(R.color.category_wedding_transparent);
			case 9:
				return context.getResources().getColor(R.color.category_party_transparent);
			case 5:
				return context.getResources().getColor(R.color.category_business_work_transparent);
			case 15:
				return context.getResources().getColor(R.color.category_lover_transparent);
			case 14:
				return context.getResources().getColor(R.color.category_friend_transparent);
			case 2:
				return context.getResources().getColor(R.color.category_goingout_transparent);
			case 10:
				return context.getResources().getColor(R.color.category_travel_transparent);
			case 1:
				return context.getResources().getColor(R.color.category_events_transparent);
			case 7:
				return context.getResources().getColor(R.color.category_sports_transparent);
			case 12:
				return context.getResources().getColor(R.color.category_animal_transparent);
			case 6:
				return context.getResources().getColor(R.color.category_meal_transparent);
			case 13:
				return context.getResources().getColor(R.color.category_hobby_transparent);
			case 16:
				return context.getResources().getColor(R.color.category_memo_transparent);
				
			case 24:
				return context.getResources().getColor(R.color.category_school_transparent);
			case 20:
				return context.getResources().getColor(R.color.category_art_transparent);
			case 21:
				return context.getResources().getColor(R.color.category_building_transparent);
			case 22:
				return context.getResources().getColor(R.color.category_music_transparent);
			case 23:
				return context.getResources().getColor(R.color.category_scenery_transparent);
				
			case 0:
				return context.getResources().getColor(R.color.category_other_transparent);
				
			// Unmapped reduced codes, negative ones included, fall back to the unedit transparent
			// color, so an unknown code still gets a color instead of nothing.
			default:
				return context.getResources().getColor(R.color.category_unedit_transparent);
			}
		}
	}

	/**
	 * Opaque counterpart of getColorTransparent with the same branches; a null category is
	 * accepted here and treated as unedited.
	 */
	public static final int getColor(Context context, Integer category) {
		if(category == null) {
			return context.getResources().getColor(R.color.category_unedit);
		}
		
		switch(category) {
		case DBParams.CATEGORY_FAVORITE: // お気に入り
			return context.getResources().getColor(R.color.category_favorite);

		case DBParams.CATEGORY_ALL: // すべて
			return context.getResources().getColor(R.color.category_all);
			
		case DBParams.CATEGORY_OTHER_UNEDIT: // 未編集
			return context.getResources().getColor(R.color.category_unedit);

		default:
			int baseCategory = category % 10000;
			
			// Example: 10021 % 10000 = 21 selects the building color.
			switch(baseCategory % 20000) {
			case 8:
				return context.getResources().getColor(R.color.category_birthday);
			case 11:
				return context.getResources().getColor(R.color.category_family);
			case 3:
				return context.getResources().getColor(R.color.category_anniversary);
			case 4:
				return context.getResources().getColor(R.color.category_wedding);
			case 9:
				return context.getResources().getColor(R.color.category_party);
			case 5:
				return context.getResources().getColor(R.color.category_business_work);
			case 15:
				return context.getResources().getColor(R.color.category_lover);
			case 14:
				return context.getResources().getColor(R.color.category_friend);
			case 2:
				return context.getResources().getColor(R.color.category_goingout);
			case 10:
				return context.getResources().getColor(R.color.category_travel);
			case 1:
				return context.getResources().getColor(R.color.category_events);
			case 7:
				return context.getResources().getColor(R.color.category_sports);
			case 12:
				return context.getResources().getColor(R.color.category_animal);
			case 6:
				return context.getResources().getColor(R.color.category_meal);
			case 13:
				return context.getResources().getColor(R.color.category_hobby);
			case 16:
				return context.getResources().getColor(R.color.category_memo);
				
			case 24:
				return context.getResources().getColor(R.color.category_school);
			case 20:
				return context.getResources().getColor(R.color.category_art);
			case 21:
				return context.getResources().getColor(R.color.category_building);
			case 22:
				return context.getResources().getColor(R.color.category_music);
			case 23:
				return context.getResources().getColor(R.color.category_scenery);
				
			case 0:
				return context.getResources().getColor(R.color.category_other);
				
			// As in the transparent variant, codes with no mapping get the unedit color.
			default:
				return context.getResources().getColor(R.color.category_unedit);
			}
		}
	}
	
	/**
	 * Null passes through as null; otherwise 10000 is added, e.g. 8 becomes 10008, which every
	 * lookup above still resolves to birthday. Shifting twice gives 20008, which % 10000 also maps
	 * to 8.
	 */
	public static final Integer getUneditCategory(Integer imageCategory) {
		return imageCategory == null ? null : imageCategory + 10000;
	}
	
}
