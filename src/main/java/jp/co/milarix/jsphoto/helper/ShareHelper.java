/*
 * Supplies the share-state color, its translucent variant and the share icon from app resources.
 * It also converts a share expiry timestamp into a whole number of days left for display.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import jp.co.milarix.jsphoto.R;

/**
 * 共有機能で使用するヘルパー
 *
 */
public class ShareHelper {

    /** 日付を数えるために使用 */
    private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000;

    /** 共有中色の透過値 */
    public static int getColorTransparent(Context context) {
		return context.getResources().getColor(R.color.category_share_transparent);
	}

    /** 共有中色 */
	public static int getColor(Context context) {
		return context.getResources().getColor(R.color.category_share);
	}

    /** アイコン */
	public static Drawable getIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.ic_share);
	}

    /**
     * 共有期限から翌日までの残日時を取得する。
     *
     * @param expired 共有期限をミリ秒単位で表した値
     * @return 共有期限から翌日までの残日時の日付数
     */
    public static final int remainingDay(long expired) {

        // Both values are epoch milliseconds, so the difference is the time left; it turns
        // negative once the expiry has passed.
        final long remainingMills = expired - System.currentTimeMillis();
        // Integer division truncates toward zero and the +1 counts the current day. So 36 h left
        // gives 1+1 = 2, 12 h past gives 0+1 = 1, and 36 h past gives -1+1 = 0.
        long remaining = remainingMills / ONE_DAY_TIME;
        remaining = remaining + 1;

        // 期限が過ぎている
        if (remaining < 0) {
            // From two full days past expiry onward, e.g. 60 h past giving -2+1 = -1, the count is
            // clamped to 0.
            remaining = 0;
        }
        return (int) remaining;
    }
}
