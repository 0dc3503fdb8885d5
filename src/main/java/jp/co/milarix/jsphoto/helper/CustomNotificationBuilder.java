/*
 * Builds a legacy Notification whose content is a custom RemoteViews layout, through chained
 * setters for title, text, tap intent, flags and ticker; build returns it and execute posts it. To
 * keep custom text readable, the constructor copies the platform's default notification text
 * colours. extractTextInfo inflates a throwaway notification built from marker strings, and
 * recurseGroup walks its views to find the TextViews that show those markers and record their
 * colours. The colours are static, shared by every instance, with white as the fallback.
 */
package jp.co.milarix.jsphoto.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

/**
 * カスタムステータスバービルダ。
 */
public class CustomNotificationBuilder {
	/**
	 * Shared by all builders; null means no colour has been found yet.
	 */
	private static Integer sNotificationTitleColor;
	
	private static Integer sNotificationTextColor;
	
	/**
	 * Any TextView whose text contains one of these markers is taken as the title or text view of
	 * the default layout.
	 */
	private static final String DUMMY_TITLE = "dummyTitle";
	private static final String DUMMY_TEXT = "dummyText";
	
	Context mContext;
	Notification mNotification;
	RemoteViews mRemoteViews;
	PendingIntent mPending;
	
	public CustomNotificationBuilder(Context context) {
		mContext = context;
		mNotification = new Notification();
		// Each builder owns one Notification and RemoteViews; setters change them in place, so an
		// object returned by build still changes with later setter calls.
		mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.jssl__notification);
		
		extractTextInfo(context);
		
		// Applied after extractTextInfo has filled both fields with non-null values, since
		// setTextColor takes an int.
		mRemoteViews.setTextColor(R.id.notify_title, sNotificationTitleColor);
		mRemoteViews.setTextColor(R.id.notify_text, sNotificationTextColor);
		
		mNotification.contentView = mRemoteViews;
		mNotification.icon = R.drawable.jssl__icon;
		mNotification.when = System.currentTimeMillis();
	}
	
	public CustomNotificationBuilder intent(Intent i, int requestCode) {
		// With flags 0, a matching existing PendingIntent (same request code, equivalent Intent)
		// is returned unchanged, so distinct request codes keep intents apart.
		PendingIntent pending = PendingIntent.getActivity(
				mContext, requestCode, i, 0);
		mNotification.contentIntent = pending;
		return this;
	}
	
	public CustomNotificationBuilder flag(int flag) {
		// Replaces all flags rather than adding to them.
		mNotification.flags = flag;
		return this;
	}
	
	public CustomNotificationBuilder tickerText(String text) {
		mNotification.tickerText = text;
		return this;
	}
	
	public CustomNotificationBuilder title(String text) {
		mRemoteViews.setTextViewText(R.id.notify_title, text);
		return this;
	}
	
	public CustomNotificationBuilder content(String text) {
		mRemoteViews.setTextViewText(R.id.notify_text, text);
		return this;
	}
	
	public Notification build() {
		return mNotification;
	}
	
	public void execute(int id) {
		NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already shown replaces that notification.
		manager.notify(id, mNotification);
	}
	
	private void extractTextInfo(Context context) {
		if (sNotificationTitleColor != null && sNotificationTextColor == null) {
			return;
		}
		
		// Any exception while building or inflating the dummy layout is swallowed; the white
		// fallback below covers whatever colour is still missing.
		try {
			// ダミー通知かをセットして、代入された色を探す。
			Notification notification = new Notification();
			notification.setLatestEventInfo(context, DUMMY_TITLE, DUMMY_TEXT, null);
			// apply needs a parent view to create the layout, hence this unattached LinearLayout.
			LinearLayout group = new LinearLayout(context); // contentViewのルートはLinearLayoutと決め撃ち。apply()する時に必須なので
			View view = notification.contentView.apply(context, group);
			recurseGroup((ViewGroup)view);
			((ViewGroup)view).removeAllViews();
		}
		catch (Exception e) {
			//どの端末でも確実に色を取得出来ていれば必要なし
		}
		
		// Fallback when no TextView contained the title marker.
		if (sNotificationTitleColor == null) {
			sNotificationTitleColor = context.getResources().getColor(android.R.color.white);
		}
		if (sNotificationTextColor == null) {
			sNotificationTextColor =context.getResources().getColor(android.R.color.white);
		}
	}
	
	/**
	 * Depth-first walk that returns true once both colours are known, so enclosing calls stop
	 * early; getDefaultColor takes the colour of the default state.
	 */
	private boolean recurseGroup(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			if (viewGroup.getChildAt(i) instanceof TextView) {
				TextView textView = (TextView)viewGroup.getChildAt(i);
				String text = textView.getText() == null ? null : textView.getText().toString();
				if (text != null && text.indexOf(DUMMY_TITLE) >= 0) {
					sNotificationTitleColor = textView.getTextColors().getDefaultColor();
				}
				if (text != null && text.indexOf(DUMMY_TEXT) >= 0) {
					sNotificationTextColor = textView.getTextColors().getDefaultColor();
				}
				if (sNotificationTitleColor != null && sNotificationTextColor != null) {
					return true;
				}
			}
			else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
				if (recurseGroup((ViewGroup)viewGroup.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

}
