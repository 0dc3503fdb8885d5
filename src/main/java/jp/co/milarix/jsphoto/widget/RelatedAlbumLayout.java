/*
 * Renders one related album as a card one third as wide as its parent's inner width. Name, cover,
 * reason type and reason text are all read from the cursor's current row. The reason_type column
 * picks the icon and decides how the reason column is read.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.helper.RecommendHelper;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;

import org.ocpsoft.prettytime.PrettyTime;

public class RelatedAlbumLayout extends LinearLayout {

	final ImageLoader mImageLoader = ImageLoader.getInstance();

	final DisplayImageOptions mImageOptions = JsPhotoApplication
			.getDisplayImageOptions();

	private TextView mReasonView;
	private ImageView mPhotoView;
	private TextView mNameView;

	public RelatedAlbumLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View parent = (View) getParent();
		if (parent != null) {
			int parentWidth = parent.getMeasuredWidth();
			int totalWidth = parentWidth - parent.getPaddingLeft()
					- parent.getPaddingRight();
			int totalItemNum = 3;
			int itemWidth = totalWidth / totalItemNum;
			setMeasuredDimension(itemWidth, 0);
			super.onMeasure(MeasureSpec.makeMeasureSpec(itemWidth,
					MeasureSpec.EXACTLY), 0);
			// Raises the parent's minimum height to this card's measured height, so the row keeps
			// at least the height of the card measured most recently.
			parent.setMinimumHeight(getMeasuredHeight());
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mReasonView = (TextView) findViewById(R.id.reason);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
	}

	public void bind(Cursor cursor) {

		final String name = AlbumHelper.getName(getContext(), cursor);

		mReasonView.setCompoundDrawablesWithIntrinsicBounds(
				getReasonIcon(cursor), 0, 0, 0);

		mReasonView.setText(getReason(cursor));
		mNameView.setText(name);

		final String url = RecommendHelper.getFile(cursor);

		mImageLoader.displayImage(url, mPhotoView, mImageOptions);
	}

	private int getReasonIcon(Cursor cursor) {
		int id = 0;
		// Types 1 and 2 get the date icon, 3 the outing icon and 4 the place icon. Any other type
		// returns 0, which means no drawable.
		int reason = cursor.getInt(cursor.getColumnIndex("reason_type"));
		switch (reason) {
		case 1:
		case 2:
			id = R.drawable.ic_date_red;
			break;
		case 3:
			id = R.drawable.ic_goout_red;
			break;
		case 4:
			id = R.drawable.ic_place_red;
			break;
		default:
			break;
		}
		return id;
	}

	private CharSequence getReason(Cursor cursor) {
		int reasonType = cursor.getInt(cursor.getColumnIndex("reason_type"));
		String reason = cursor
				.getString(cursor
						.getColumnIndex("reason"));
		CharSequence text;
		switch (reasonType) {
		case 1:
		case 2:
			// For types 1 and 2 the reason column holds epoch milliseconds as text, phrased
			// relative to the current moment rather than the start of the day. A non-numeric value
			// throws NumberFormatException.
			long date = Long.valueOf(reason);
			PrettyTime prettyTime = new PrettyTime();
			text = prettyTime.format(new Date(date));
			if (getContext().getString(R.string.reminder_twelve_months)
					.equals(text)) {
				text = getContext().getString(R.string.reminder_one_year);
			}
			break;
		case 3:
			// Type 3 stores a category id as text. Type 4's text is shown unchanged, and any other
			// type shows nothing.
			int categoryId = Integer.valueOf(reason);
			text = CategoryHelper.getName(getContext(), categoryId);
			break;
		case 4:
			text = reason;
			break;
		default:
			text = "";
			break;
		}
		return text;
	}
}
