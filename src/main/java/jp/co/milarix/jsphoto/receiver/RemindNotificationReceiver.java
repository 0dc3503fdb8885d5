/*
 * Posts a big-picture reminder notification for an album. It first returns unless the broadcast
 * carries a non-negative album ID and a non-empty image path. It then builds a PendingIntent that
 * opens AlbumListActivity on that album. On a worker thread kept alive by goAsync, it decodes the
 * picture from a URL, from a video thumbnail or from a file. It scales the picture to screen
 * width, crops a centred band, posts the notification and records a KPI stamp.
 */
package jp.co.milarix.jsphoto.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.URL;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;

public class RemindNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing albumId defaults to -1, which the check below treats as "no album" and
		// returns.
		final long albumId = intent.getLongExtra("albumId", -1L);
		final String imagePath = intent.getStringExtra("imagePath");
		final String contentTitle = intent.getStringExtra("contentTitle");
		final String tickerText = intent.getStringExtra("tickerText");
		// A missing category stays Integer.MIN_VALUE and is passed to the activity as is. The KPI
		// stamp is skipped whenever Remind.valueOf yields null for it.
		final int remindCategory = intent.getIntExtra("remind_category", Integer.MIN_VALUE);
		
		if( albumId < 0L ) {
			return;
		}
		if( TextUtils.isEmpty(imagePath) ) {
			return;
		}
		
		final Intent albumListIntent = new Intent(context, AlbumListActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's non-activity context, and
		// CLEAR_TOP reuses an existing AlbumListActivity on the stack.
		albumListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		albumListIntent.putExtra("albumId", albumId);
		albumListIntent.putExtra("fromReminderNotify", true);
		albumListIntent.putExtra("remind_category", remindCategory);
		// With fixed request code 1 and FLAG_UPDATE_CURRENT, each new reminder overwrites the
		// extras of the earlier pending intent instead of adding a second one.
		final PendingIntent pi = PendingIntent.getActivity(context, 1, albumListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// onReceive runs on the main thread, where a web image may not be downloaded, so the
		// picture is decoded and the notification posted on a worker thread.
		final PendingResult pendingResult = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bmp = null;
					BitmapFactory.Options option = new BitmapFactory.Options();
					option.inJustDecodeBounds = false;
					// Subsampling and RGB_565 (2 bytes per pixel against 4 for ARGB_8888) keep the
					// decoded bitmap small.
					option.inSampleSize = 3;
					option.inPurgeable = true;
					option.inInputShareable = true;
					option.inDither = true;
					option.inPreferredConfig = Bitmap.Config.RGB_565;
		
					// Any path starting with "http", https included, is fetched over the network.
					// A failed fetch returns without a notification, and the finally block still
					// finishes the broadcast.
					if( imagePath.startsWith("http") ) {
						// http
						Rect r = new Rect();
						try {
							bmp = BitmapFactory.decodeStream(new URL(imagePath).openStream(), r, option);
						} catch (Exception e) {
							return;
						}
					} else {
						// ファイルパス
						BitmapFactory.decodeFile(imagePath, option);
						String mimeType = MediaUtil.getMimeTypeFromPath(imagePath);
			
			
						// The MIME type derived from the path picks a video frame thumbnail over a
						// still-image decode.
						if (mimeType.startsWith("video")) {
							//サムネイルを生成
							bmp = ThumbnailUtils.createVideoThumbnail(imagePath,MediaStore.Video.Thumbnails.MINI_KIND);
						} else {
							bmp = BitmapFactory.decodeFile(imagePath, option);
						}
					}
		
					// When nothing could be decoded, no notification is posted and no KPI stamp is
					// recorded.
					if( bmp != null ) {
			
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						// Bitmaps wider than the screen are shrunk to screen width, and narrower
						// ones are not enlarged. For example, a 1440x960 bitmap on a 1080 px
						// screen gives a scale of 0.75 and becomes 1080x720.
						float scale = (float)dm.widthPixels / bmp.getWidth();
						if( scale < 1.0f ) {
							int devWidth = (int) (bmp.getWidth() * scale);
							int devHeight = (int) (bmp.getHeight() * scale);
							bmp = Bitmap.createScaledBitmap(bmp, devWidth, devHeight, false);
						}
			
						// The band is at most 256 dp tall and never taller than the bitmap. At
						// density 3.0, 256*3+0.5 = 768.5 truncates to 768, so a 720 px tall bitmap
						// yields 720.
						final int heightPixels = Math.min((int)(256.0f * dm.density + 0.5f), bmp.getHeight());
						final int widthPixels = Math.min(dm.widthPixels, bmp.getWidth());
			
						Bitmap clipped = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(clipped);
						// The source band is centred vertically. With a 1200 px tall bitmap and a
						// 768 px band, it runs from 600-384=216 to 600+384=984. With an odd band
						// height, the integer halves make the source one row shorter than the
						// destination.
						Rect src = new Rect(0, bmp.getHeight() / 2 - heightPixels / 2, widthPixels, bmp.getHeight() / 2 + heightPixels / 2);
						Rect dest = new Rect(0, 0, widthPixels, heightPixels);
						canvas.drawBitmap(bmp, src, dest, new Paint());
			
						Notification n = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(context.getString(R.string.reminder_notification_ticker))
							.setContentTitle(tickerText)
							.setContentText(contentTitle)
							.setAutoCancel(true)
							.setStyle(new NotificationCompat.BigPictureStyle()
								.bigPicture(clipped)
								.setBigContentTitle(tickerText)
							)
							.setContentIntent(pi)
							.build();
			
						NotificationManager nm =
								(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
						// The fixed id 0 makes each reminder replace the previous one instead of
						// stacking.
						nm.notify(0, n);
			
						KpiHelper.Remind category = KpiHelper.Remind.valueOf(remindCategory);
						if (category != null) {
							// The KPI stamp is recorded only after the notification has been
							// posted.
							KpiHelper.stamp(context, new KpiHelper.Builder(
									context, KpiHelper.Action.REMIND_NOTIFICATION)
									.appendRecolleVersion()
									.appendDeviceName()
									.appendOSVersion()
									.appendReminderKind(category)
									.appendReminderNum(1)	// リマインド通知数は1で固定
									.build());
						}
					}
				} finally {
					// Ends the goAsync broadcast on every path, including the early return after a
					// failed download. Without it, the system would treat the broadcast as still
					// running.
					pendingResult.finish();
				}
			}
		}).start();
		
	}
}
