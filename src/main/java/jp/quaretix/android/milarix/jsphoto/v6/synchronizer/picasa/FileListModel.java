/*
 * Builds the list of photos for one album of this app and brings it up to date against the Picasa
 * feeds that make up that album. The constructor loads the album row and its media rows from the
 * providers. Media entries are keyed by the hash of their cloud id, and the album's stored gphoto
 * ids are split into sub-albums. diffCreatedUpdated pages through each sub-album's feed from the
 * stored update time and merges or adds entries. diffDeleted first marks every file with status 2,
 * then sets status 0 on each id that a full id-only listing returns. build() then writes the
 * update time, the sub-album ids with their counts, and all files into the album entry.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;

/**
 * 現在Picasaアルバム内にある写真一覧を表すモデル
 */
class FileListModel extends ContextWrapper implements PicasaFeedModel {
	/**
	 * 現在のアルバム情報
	 */
	private PicasaAlbumEntry mAlbum;
	/**
	 * PicasaのIDからこのアプリ内のアルバムIDに合わせるためのテーブル
	 */
	private final ArrayList<PicasaAlbumEntry> albums = new ArrayList<PicasaAlbumEntry>();
	/**
	 * ローカル写真 / 最新写真情報
	 */
	private final SparseArray<PicasaMediaEntry> files = new SparseArray<PicasaMediaEntry>();
	/**
	 * ログ
	 */
	private final TimingLogger mLogger;
	/**
	 * このアプリ内のアルバムID
	 */
	private final long mAlbumId;
	/**
	 * ネットワークから取得する写真の総数
	 */
	private int mTotalFiles = 0;
	/**
	 * 最終更新日時
	 */
	private long mLatestUpdated;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param logger ログ
	 * @param albumId アルバムID
	 */
	public FileListModel(Context context, TimingLogger logger, long albumId) {
		// The context is passed to ContextWrapper so that getContentResolver() works in
		// initialize(); initialize() runs last because it reads mLogger and mAlbumId.
		super(context);
		mLogger = logger;
		mAlbumId = albumId;
		initialize();
	}

	/**
	 * ローカルの写真を読み込むための初期化
	 */
	private void initialize() {
		// アルバム情報取得
		Cursor c = getContentResolver().query(
				JsPhotoProvider.Album.CONTENT_URI_TABLE,
				new String[] {
						"_id", // 0
						"name", // 1
						"date_base", // 2
						"cloud_id", // 3
						"date_added", // 4
						"data", // 5
						"priority", // 6
						"category", // 7
						"date_updated", // 8
					},

				"_id=?",
				new String[] { String.valueOf(mAlbumId) },
				null
			);
		// When no album row matches, mAlbum stays null and albums stays empty, so both diff loops
		// do no work.
		if( c != null ) {
			if( c.moveToFirst() ) {
				mAlbum = new PicasaAlbumEntry(mAlbumId);
				// Published comes from date_base (column 2), updated from date_added (column 4),
				// and the date-updated field from date_updated (column 8).
				DateTime publishedDate = PicasaClient.getPicasaDateTime(c.getLong(2));
				DateTime updatedDate = PicasaClient.getPicasaDateTime(c.getLong(4));
				DateTime dateUpdated = PicasaClient.getPicasaDateTime(c.getLong(8));
				String gphotoId = c.getString(3);

				mAlbum.setTitle(TextConstruct.plainText(c.getString(1)));
				mAlbum.setPublished(publishedDate);
				mAlbum.setUpdated(updatedDate);
				mAlbum.setDateUpdated(dateUpdated);
				mAlbum.setStatus(0);
				mAlbum.setData(c.getString(5));
				mAlbum.setPriority(c.getInt(6));
				mAlbum.setCategory(c.getInt(7));

				// gphotoIdが複数登録されている場合には分割
				List<Pair<String, Integer>> pairList = PicasaAlbumEntry.getGphotoPair(gphotoId);

				// Each sub-album holds only its gphoto id here; its photo count is set later by
				// the diff methods.
				for(Pair<String, Integer> pair : pairList) {
					PicasaAlbumEntry subAlbum = new PicasaAlbumEntry();
					subAlbum.setGphotoId(pair.first);
					albums.add(subAlbum);
				}
				// 最大更新時刻
				mLatestUpdated = c.getLong(8);
			}
			c.close();
		}

		// 写真情報取得
		c = getContentResolver().query(
				PicasaProvider.Media.CONTENT_URI,
				new String[] {
						/*  0 */ "photo_id",
						/*  1 */ "cloud_id",
						/*  2 */ "data",
						/*  3 */ "video_data",
						/*  4 */ "readed",
						/*  5 */ "media_flag",
						/*  6 */ "date_added",
						/*  7 */ "summary",
						/*  8 */ "longitude",
						/*  9 */ "latitude",
					},
				"tag_id=?",
				new String[] { String.valueOf(mAlbumId) },
				null
		);
		if( c != null) {
			if( c.moveToFirst() ){
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row.
				do {
					long photoId	 = c.getLong(0);
					String cloudId	 = c.getString(1);
					String data		 = c.getString(2);
					String videoData = c.getString(3);
					int readed		 = c.getInt(4);
					int mediaFlag	 = c.getInt(5);
					long timestamp	 = c.getLong(6);
					String summary	 = c.getString(7);
					Double longitude = c.getDouble(8);
					Double latitude	 = c.getDouble(9);

					PicasaMediaEntry file = new PicasaMediaEntry(
							photoId, cloudId, data, videoData, readed, mediaFlag, summary, longitude, latitude
					);
					file.setTimestamp( new Date( timestamp ));
					// The key is String.hashCode of cloud_id, the same scheme contains, mergeFile
					// and createFileMapKey apply to gphoto ids, so a fetched entry finds its local
					// row; two ids with the same hash share one slot.
					files.append(cloudId.hashCode(), file);
				} while( c.moveToNext());
			}
			c.close();
		}
		mLogger.addSplit("local picasa file ready!");
	}

	/**
	 * 新規ファイル件数を取得
	 * @return 件数
	 */
	@Override
	public int getNewFileCount() {
		// Counts the stored entries whose isNecessaryCreated() is true, whether they came from the
		// database or from a feed.
		int newFiles = 0;
		int size = files.size();
		for( int i = 0; i < size; i++ ) {
			PicasaMediaEntry file = files.valueAt(i);
			if( file.isNecessaryCreated() ) {
				newFiles++;
			}
		}
		return newFiles;
	}

	/**
	 * ネットワークから取得出来る権限を持った写真の総数を返す
	 * @return 写真の総数
	 */
	@Override
	public int getPicasaTotalResults() {
		// Sum of the first-page totals that diffCreatedUpdated read from each sub-album; 0 until
		// that has run.
		return mTotalFiles;
	}

	/**
	 * ここでは更新後に取得したものを使うので直接更新日付を更新する必要はない
	 */
	@Override
	public void saveLatestUpdated() {
	}

	/**
	 * 写真一覧に写真を追加
	 * @param entry 取得した写真
	 * @throws ServiceException
	 */
	private void put(PicasaMediaEntry entry) throws ServiceException {
		// When an entry with the same gphoto id hash is stored, the fetched data is merged into
		// it; otherwise the fetched entry itself is stored.
		if( contains(entry)) {
			mergeFile(entry);
		} else {
			addFile(entry);
		}
	}

	private boolean contains(PicasaMediaEntry entry) {
		String gphotoId = entry.getGphotoId();
		// An entry without a gphoto id never matches, so put() sends it to addFile.
		if( gphotoId == null ) {
			return false;
		}
		int id = gphotoId.hashCode();
		int index = files.indexOfKey(id);
		return index >= 0;
	}

	private void mergeFile(PicasaMediaEntry entry) {
		int id = entry.getGphotoId().hashCode();
		PicasaMediaEntry localFile = files.get(id);
		localFile.merge(entry);
	}

	private void addFile( PicasaMediaEntry entry) throws ServiceException {
		int id = createFileMapKey(entry);
		files.append(id, entry);
	}

	/**
	 * Fileをコレクション内で一意であるためのキーを生成する
	 * @param file ファイル
	 * @return Mapのキー
	 */
	private static int createFileMapKey(PicasaMediaEntry file) {
		return file.getGphotoId().hashCode();
	}

	/**
	 * Album構築
	 * @return Album
	 */
	public PicasaAlbumEntry build() {
		// Writes back mLatestUpdated, which diffCreatedUpdated may have moved forward to the last
		// feed's update time.
		mAlbum.setDateUpdated(PicasaClient.getPicasaDateTime(mLatestUpdated));
		// The combined id string is rebuilt from empty, appending each sub-album id with the count
		// the diff methods stored.
		mAlbum.setGphotoId("");
		for(PicasaAlbumEntry entry : albums) {
			mAlbum.appendGphotoId(entry.getGphotoId(), entry.getNumphotos());
		}
		// Clearing first keeps a second call to build() from adding each file twice.
		mAlbum.getFiles().clear();
		int size = files.size();
		for( int i = 0; i < size; i++ ) {
			PicasaMediaEntry file = files.valueAt(i);
			mAlbum.getFiles().add(file);
		}
		return mAlbum;
	}

	/**
	 * 前回の更新時刻以降の新規・更新項目を取得する。
	 * @param client PicasaClient
	 * @return 自分自身の参照
	 * @throws IOException
	 * @throws com.google.android.gms.auth.GoogleAuthException
	 * @throws ServiceException
	 */
	@Override
	public PicasaFeedModel diffCreatedUpdated(PicasaClient client) throws IOException, GoogleAuthException, ServiceException {
		// Captured once, so every sub-album and every page uses the same lower bound even though
		// mLatestUpdated is overwritten inside the loop.
		long updatedMin = mLatestUpdated;
		// JoHoSpaceアルバムはPicasaアルバムのマージ結果であり、
		// アルバム自体は複数のGphotoIdを持っているので、
		// 順次アルバムごとに更新を取得する。
		for(PicasaAlbumEntry extAlbum : albums) {
			// アルバムごとの写真index
			int startIndex = 1;
			// 写真の総数は一旦0としておく
			int totalResult = 0;
			// Pages start at index 1, 1001, 2001 and so on; with a total of 2500 the third page
			// leaves startIndex at 3001, which is greater than 2500, and the loop ends.
			while(true){
				// 写真情報を取得。updatedMinが0の場合には更新日時0以降という条件にならないので、
				// すべての写真を取得可能
				AlbumFeed feed = client.getMedias( extAlbum.getGphotoId(), updatedMin, startIndex);
				if( feed == null ) {
					// 更新情報が見つからなかった場合はリストを更新しない
					break;
				}
				// 取得件数
				totalResult = feed.getTotalResults();
				// 総写真数加算
				if( startIndex == 1 ) {
					// Only the first page adds the total, so later pages of the same sub-album do
					// not count it again.
					mTotalFiles += totalResult;
				}
				// Picasaから更新日付を取得し、ローカル時刻に変換
				DateTime updateDateTime = feed.getUpdated();
				// Overwritten on every page, so after the loops this holds the update time of the
				// last feed read.
				mLatestUpdated = PicasaClient.toLocalTime(updateDateTime);

				// 取得した情報
				List<GphotoEntry> entries;
				try {
					entries = feed.getEntries();
				} catch (Exception e) {
					// Any failure while reading entries is rethrown as an IOException without its
					// cause.
					throw new IOException();
				}
				if( entries != null ) {
					mLogger.addSplit("got album feed. #" +entries.size());
					// 各エントリをモデルに加える
					for(GphotoEntry entry: entries) {
						PicasaMediaEntry file = new PicasaMediaEntry(entry);
						put(file);
					}
					// 次のページ
					startIndex += 1000;
					if( startIndex > totalResult ) {
						break;
					}
				} else {
					// 取得出来なかった場合はリストを更新しない
					break;
				}
			}
			// If the first feed is null, the count stays 0 and build() writes 0 for this
			// sub-album.
			extAlbum.setNumphotos(totalResult);
		}
		return this;
	}

	/**
	 * 削除された写真を取得する
	 * @param client PicasaClient
	 * @return 自分自身の参照
	 * @throws IOException
	 * @throws com.google.android.gms.auth.GoogleAuthException
	 * @throws ServiceException
	 */
	@Override
	public FileListModel diffDeleted(PicasaClient client) throws IOException, GoogleAuthException, ServiceException {
		// 一旦すべての写真を削除対象にする
		changeFileStatus(2);
		// ID以外は更新に使わないので節約
		PicasaClient.FieldBuilder builder = new PicasaClient.FieldBuilder();
		// Restricts the response to the entry gphoto:id field, the only value used to match local
		// files.
		builder.setFields(new String[] {"entry"});
		builder.addProjection("gphoto:id");
		String fields = builder.build();
		// JoHoSpaceアルバムはPicasaアルバムのマージ結果であり、
		// アルバム自体は複数のGphotoIdを持っているので、
		// 順次アルバムごとに更新を取得する。
		for(PicasaAlbumEntry extAlbum : albums) {
			// アルバムごとの写真index
			int startIndex = 1;
			// 写真の総数は一旦0としておく
			int totalResult = 0;
			while(true){
				// 写真情報を取得。updatedMinが0の場合には更新日時0以降という条件にはならないので、
				// すべての写真を取得可能
				AlbumFeed feed = client.getMedias( extAlbum.getGphotoId(), 0L, startIndex, fields);
				// 取得した情報
				List<GphotoEntry> entries;
				try {
					// A null feed fails inside this try, so it also surfaces as an IOException.
					entries = feed.getEntries();
				} catch (Exception e) {
					throw new IOException();
				}
				if( entries != null ) {
					mLogger.addSplit("got album feed. #" +entries.size());
					// 取得できた写真の状態を更新済みにする
					for(GphotoEntry entry: entries) {
						// The entry is wrapped only to read its gphoto id.
						PicasaMediaEntry file = new PicasaMediaEntry(entry);
						// updateのデフォルトはDELETED
						changeFileStatus(file, 0);
					}
					// 次のページ
					totalResult = feed.getTotalResults();
					startIndex += 1000;
					if( startIndex > totalResult ) {
						break;
					}
				} else {
					// 取得出来なかった場合はリストを更新しない
					break;
				}
			}
			// Holds the total read from the feed, which build() writes as the photo count of the
			// sub-album.
			extAlbum.setNumphotos(totalResult);
		}
		return this;
	}

	/**
	 * モデルの写真リストのフラグを変更
	 * @param status 状態
	 */
	public void changeFileStatus(int status) {
		// Sets the same status on every stored entry, local or fetched.
		int size = files.size();
		for( int i = 0; i < size; i++ ) {
			PicasaMediaEntry file = files.valueAt(i);
			file.setStatus(status);
		}
	}

	/**
	 * 指定された写真のフラグを変更
	 * @param post 写真
	 * @param status 状態
	 */
	private void changeFileStatus(PicasaMediaEntry post, int status) {
		String gphotoId = post.getGphotoId();
		// Looks the entry up by the same hash key; ids with no stored entry are ignored.
		PicasaMediaEntry match = files.get( gphotoId.hashCode() );

		if( match != null ) {
			match.setStatus(status);
		}
	}
}
