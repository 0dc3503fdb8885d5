/*
 * Renders one recommended album from a Reminder as a vertical card one third as wide as its
 * parent's inner width. The card holds the album name, a reason icon and text chosen by the
 * reminder category, and a cover image loaded through the shared ImageLoader. bind fills the views
 * found in onFinishInflate, so it must run after inflation.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.text.format.DateUtils;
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
import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;

import org.ocpsoft.prettytime.PrettyTime;

public class RecommendAlbumItemLayout extends LinearLayout {

	final ImageLoader mImageLoader = ImageLoader.getInstance();

	final DisplayImageOptions mImageOptions = JsPhotoApplication
			.getDisplayImageOptions();

	private TextView mReasonView;
	private ImageView mPhotoView;
	private TextView mNameView;

	public RecommendAlbumItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * The width is the parent's width minus its horizontal padding, divided by three; for example,
	 * (1080 - 24 - 24) / 3 = 344 px. A height spec of 0 is UNSPECIFIED, so the children decide the
	 * height.
	 */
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
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mReasonView = (TextView) findViewById(R.id.reason);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
	}

	public void bind(Reminder reminder) {

		final String name = AlbumHelper.getName(getContext(),
				reminder.album.name, reminder.album.priority,
				reminder.album.dateBase);
		mNameView.setText(name);

		mReasonView.setCompoundDrawablesWithIntrinsicBounds(
				getReasonIcon(reminder), 0, 0, 0);

		mReasonView.setText(getReason(reminder));

		final String url = RecommendHelper.getFile(reminder.album.data);

		mImageLoader.displayImage(url, mPhotoView, mImageOptions);
	}

	/**
	 * Date categories get the date icon, keyword and image-recognition get the outing icon, and
	 * place gets the place icon. Any other category returns 0, which means no left drawable.
	 */
	private int getReasonIcon(Reminder reminder) {
		int reason = reminder.remind_category;
		int id = 0;
		switch (reason) {
		case Constants.REMIND_CATEGORY_DATE:
		case Constants.REMIND_CATEGORY_PREVIOUSDAY:
			id = R.drawable.ic_date_white;
			break;
		case Constants.REMIND_CATEGORY_KEYWORD:
		case Constants.REMIND_CATEGORY_IMAGERECOGNITION_RELATION:
			id = R.drawable.ic_goout_white;
			break;
		case Constants.REMIND_CATEGORY_PLACE:
			id = R.drawable.ic_place_white;
			break;
		default:
			break;
		}
		return id;
	}

	private CharSequence getReason(Reminder reminder) {
		int reason = reminder.remind_category;
		CharSequence text = "";
		switch (reason) {
		case Constants.REMIND_CATEGORY_DATE:
		case Constants.REMIND_CATEGORY_PREVIOUSDAY:
			// Taking the epoch milliseconds modulo one day cuts the reference time back to the
			// start of the current UTC day. The album's dateBase is phrased relative to that
			// point, and a twelve-months phrase is replaced by the one-year string.
			long now = new Date().getTime();
			now = now - (now % DateUtils.DAY_IN_MILLIS);
			PrettyTime prettyTime = new PrettyTime(new Date(now));
			text = prettyTime.format(new Date(reminder.album.dateBase));
			if (getContext().getString(R.string.reminder_twelve_months)
					.equals(text)) {
				text = getContext().getString(R.string.reminder_one_year);
			}
			break;
		case Constants.REMIND_CATEGORY_IMAGERECOGNITION_RELATION:
		case Constants.REMIND_CATEGORY_KEYWORD:
			text = CategoryHelper.getName(getContext(), reminder.album.category);
			break;
		// A place reason needs the album cast to Album to read its place field.
		case Constants.REMIND_CATEGORY_PLACE:
			text = ((Album) reminder.album).place;
		default:
			break;
		}
		return text;
	}
}
