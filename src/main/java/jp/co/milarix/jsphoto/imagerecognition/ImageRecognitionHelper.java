/*
 * Works on one album at a time through the content provider: getAlbum reads the album row and
 * getRecognitions reads its recognition rows, each closing its cursor before returning.
 * checkExecutableState gates recognition on the user's settings and WiFi state by throwing.
 * decideAlbumMeta turns the recognition rows into a tag, a name and a category, writes name and
 * category to the album table and notifies observers. notifyChangeAlbumName sends the album's
 * current name to the server once per distinct cloud id. The class keeps no state besides its log
 * tag.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.milarix.jsphoto.imagerecognition.dto.GroupDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.PutDto;
import jp.co.milarix.jsphoto.imagerecognition.dto.ScoreDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;
import jp.co.milarix.jsphoto.imagerecognition.exceptions.NotExecutableStateException;
import jp.co.milarix.jsphoto.poi.PoiHelper;
import jp.co.milarix.jsphoto.poi.PoiScoreCalculator;
import jp.co.milarix.jsphoto.poi.StartGrouping;
import jp.co.milarix.util.Util;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.jdeferred.android.DeferredAsyncTask;

/**
 * 画像認識の結果からアルバムの名前とカテゴリを決め、画像認識サーバとのやりとりの前提を確かめる。
 * 画像認識で決まったアルバムのカテゴリは、元のカテゴリ + 20000 (TagTranslator.TranslateInfo.getCategory)。
 */
public class ImageRecognitionHelper {

	private static final String TAG = ImageRecognitionHelper.class.getSimpleName();

	/**
	 * 画像認識で名前とカテゴリが決まったアルバムか（カテゴリが20000番台）。
	 */
	public static boolean isImageRecognizedAlbum(Context context, long albumId) {
		AlbumV7 album = getAlbum(context, albumId);
		// Integer division picks the ten-thousands digit: 20005 / 10000 is 2 and counts, while 5
		// or 30000 gives 0 or 3 and does not.
		return album != null && album.category / 10000 == 2;
	}

	/**
	 * 画像認識を実行できる状態かを確かめる。画像認識を使わない設定の場合と、WiFiのときだけ使う設定で
	 * WiFiに接続していない場合はNotExecutableStateExceptionを投げる。
	 */
	public static void checkExecutableState(Context context) {
		if (!JsPhotoLib.isUseImageRecognition(context)) {
			throw new NotExecutableStateException();
		}
		// The WiFi check runs only when the limit setting is on, so with it off a mobile
		// connection is accepted.
		if (JsPhotoLib.isLimitImageRecognitionWithWiFi(context) && !Util.isConnectedToWifi(context)) {
			throw new NotExecutableStateException();
		}
	}

	/**
	 * アルバムの画像認識の結果から名前とカテゴリを決めてアルバムに保存する。
	 * タグは写真ごとの最高スコアの合計が最も大きいもの（ScoreCalculator）。名前は、写真の多い撮影場所の
	 * グループについてautotag_mapsから選んだもの（PoiHelper.decision）、なければタグの表示名。
	 * @return 更新したアルバム。認識結果がない、確かなタグがない、アルバムがない場合はnull
	 */
	public static Album decideAlbumMeta(Context context, long albumId) {
		AlbumV7 album = getAlbum(context, albumId);
		if (album == null) {
			return null;
		}
		// The album id is bound to tag_id, and rows without a tag or a score are dropped here, so
		// the score calculation and the grouping below see only complete rows.
		ImageRecognitionInfo[] infos = getRecognitions(context,
				"tag_id=? AND tag IS NOT NULL AND score IS NOT NULL", String.valueOf(albumId));
		List<ScoreDto> scores = ScoreCalculator.calculate(infos, 1, true);
		// No complete rows, or no tag that passes the calculation, leaves the album unchanged.
		if (scores.isEmpty()) {
			return null;
		}
		// The list's first entry is the tag used both for the category and for the fallback title.
		String tag = scores.get(0).tag;
		TagTranslator.TranslateInfo tagInfo;
		try {
			tagInfo = TagTranslator.translate(tag);
		} catch (IllegalArgumentException e) {
			// 変換できないタグ
			return null;
		}

		// Grouping, scoring and collecting run over the same rows as the tag choice, so groups
		// exist only for photos that had a tag and a score.
		ArrayList<GroupDto> groups = PoiHelper.collectGroups(
				PoiScoreCalculator.calculate(StartGrouping.grouping(infos)));
		String name = null;
		if (!groups.isEmpty()) {
			GroupDto group = groups.get(PoiHelper.searchManyPicture(groups));
			// decision may return null; only the first candidate name is used.
			ArrayList<String> decided = PoiHelper.decision(context, tag, group, albumId);
			if (decided != null) {
				name = decided.get(0);
			}
		}
		// Reached when there were no groups, no candidate, or an empty candidate; the title then
		// depends on the album's oldest and newest photo dates.
		if (TextUtils.isEmpty(name)) {
			TagTranslator.TranslateInfo.ConvertCondition condition =
					new TagTranslator.TranslateInfo.ConvertCondition();
			condition.setDatePhotoMin(album.date_photo_min);
			condition.setDatePhotoMax(album.date_photo_max);
			name = tagInfo.getTitle(context, condition);
		}

		// The returned album carries the same name and category that are written to the row below.
		album.name = name;
		album.category = tagInfo.getCategory();
		ContentValues values = new ContentValues();
		values.put("name", album.name);
		values.put("category", album.category);
		context.getContentResolver().update(JsPhotoProvider.Album.CONTENT_URI_TABLE, values,
				"_id=?", new String[] { String.valueOf(albumId) });
		// Notified explicitly so observers of the album table reload after the row changes.
		context.getContentResolver().notifyChange(JsPhotoProvider.Album.CONTENT_URI_TABLE, null);
		return album;
	}

	/**
	 * ユーザが変えたアルバム名を、そのアルバムの写真の認識結果（cloud_id）ごとに画像認識サーバへ送る。
	 * 通信するので、メインスレッド以外から呼ぶこと。
	 */
	public static void notifyChangeAlbumName(Context context, long albumId) {
		AlbumV7 album = getAlbum(context, albumId);
		if (album == null || TextUtils.isEmpty(album.name)) {
			return;
		}
		// A set keeps one entry per cloud id in query order, so several rows sharing a cloud id
		// cause one request, not one per row.
		LinkedHashSet<Long> cloudIds = new LinkedHashSet<Long>();
		for (ImageRecognitionInfo info : getRecognitions(context,
				"tag_id=? AND cloud_id IS NOT NULL", String.valueOf(albumId))) {
			cloudIds.add(info.cloudId);
		}
		if (cloudIds.isEmpty()) {
			return;
		}
		try {
			DeferredAsyncTask<Void, Void, String> account = APIClient.getAccount(context);
			account.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// get blocks until the account task finishes on the thread pool, which is why this
			// method must run off the main thread.
			String deviceId = account.get();
			// Without a device id nothing is sent.
			if (TextUtils.isEmpty(deviceId)) {
				return;
			}
			for (Long cloudId : cloudIds) {
				PutDto dto = new PutDto();
				dto.cloudId = cloudId;
				dto.albumName = album.name;
				dto.deviceId = deviceId;
				APIClient.put(dto);
			}
		} catch (Exception e) {
			// Any failure, including one partway through the loop, ends the remaining requests and
			// is only logged; the caller is not told.
			Log.e(TAG, "notify album name", e);
		}
	}

	private static AlbumV7 getAlbum(Context context, long albumId) {
		Cursor c = new AlbumLogic(context).getAlbumById(albumId);
		try {
			return AlbumV7.fromCursor(c);
		} finally {
			// The cursor is closed even if building the album throws.
			c.close();
		}
	}

	private static ImageRecognitionInfo[] getRecognitions(Context context, String selection,
			String albumId) {
		ArrayList<ImageRecognitionInfo> list = new ArrayList<ImageRecognitionInfo>();
		Cursor c = context.getContentResolver().query(JsPhotoProvider.ImageRecognition.CONTENT_URI_VIEW,
				null, selection, new String[] { albumId }, null);
		// A null cursor yields an empty array rather than an error.
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new ImageRecognitionInfo(c));
			}
			c.close();
		}
		return list.toArray(new ImageRecognitionInfo[list.size()]);
	}
}
