/*
 * Collects PicasaAlbumEntry objects into one list so that albums already stored in the local
 * database and albums arriving from the cloud feed end up merged rather than duplicated. The
 * constructor loads the stored albums first. Each later put call looks for a match by published
 * time (date-format albums only) or by any of the album's cloud IDs, and either merges into that
 * match or appends a new entry. add keeps the list and both lookup maps in step, and originals
 * keeps every feed entry so a mixed album can be rebuilt.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.photos.GphotoEntry;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバムを先に追加しDB内に同じアルバムがないかチェックして重複を統合させるワーカー
 */
public class AlbumListModel extends ContextWrapper {
	
	/** アルバムを直列化する用 */
	private final ArrayList<PicasaAlbumEntry> albums;
	
	/** ID逆引き用マップ */
	private final SparseArray<PicasaAlbumEntry> idMap = new SparseArray<PicasaAlbumEntry>();

	/** 公開日時マップ */
	private final LongSparseArray<PicasaAlbumEntry> publishedMap = new LongSparseArray<PicasaAlbumEntry>();
	
	/** 追加されたアルバムのオリジナル */
	private final SparseArray<GphotoEntry<?>> originals = new SparseArray<GphotoEntry<?>>();
	
	/** ロガー */
	private final TimingLogger mLogger;
	
	/**
	 * Loads the stored Picasa albums at once, so a new model already holds the database state
	 * before the first put.
	 */
	public AlbumListModel(Context context, TimingLogger logger) {
		super(context);
		mLogger = logger;
		albums = new ArrayList<PicasaAlbumEntry>();
		initialize();
	}

	/**
	 * Reads every album row with the Picasa priority and registers each one through add, which
	 * also fills the lookup maps. The column indexes below follow the projection order.
	 */
	private void initialize() {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, new String[] {
				"_id",
				"name",
				"date_base",
				"cloud_id",
				"date_added",
				"date_updated",
				"data",
				"category"
			}, "priority = ?", new String[] {String.valueOf(DBParams.PRIORITY_PICASA) }, null);
		if(cursor != null) {
			mLogger.addSplit("DB内にあるアルバムを取得 #" + cursor.getCount());
			if(cursor.moveToFirst()) {
				do {
					// The row ID marks the entry as already stored, so the synchronizer deletes or
					// updates it rather than inserting it.
					PicasaAlbumEntry album = new PicasaAlbumEntry(cursor.getLong(0));
					album.setTitle(TextConstruct.plainText(cursor.getString(1)));
					
					// date_base becomes the published time with a zero offset; findByPublished
					// later compares this value after PicasaClient.toLocalTime.
					DateTime published = new DateTime(cursor.getLong(2), 0);
					album.setPublished(published);	
					
					album.setGphotoId(cursor.getString(3));
					
					DateTime updated = PicasaClient.getPicasaDateTime(cursor.getLong(4));
					album.setUpdated(updated);
					
					DateTime dateUpdated = PicasaClient.getPicasaDateTime(cursor.getLong(5));
					album.setDateUpdated(dateUpdated);
					album.setStatus(3);
					album.setData(cursor.getString(6));
					album.setCategory(cursor.getInt(7));
					add(album);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		mLogger.addSplit("DB内にあるアルバムのmapを作成 #" + albums.size());
	}

	/**
	 * Date-format albums are matched first by published time and then by cloud ID; other albums
	 * are matched only by cloud ID. With no match, the album is appended through add.
	 */
	public void put(PicasaAlbumEntry album) {
		// Every feed album is recorded under the hash of its cloud ID before matching, so a later
		// mixed-album rebuild can find it.
		originals.append(album.getGphotoId().hashCode(), album);
		if(album.isDateformatAlbum()) {
			album.shiftZeroTime();
			PicasaAlbumEntry existsAlbum = findByPublished(album);
			if(existsAlbum != null) {
				existsAlbum.merge(album);
			} else {
				existsAlbum = findByCloudId(album);
				if(existsAlbum != null) {
					existsAlbum.merge(album);
				} else {
					add(album);
				}
			}
		} else {
			PicasaAlbumEntry existsAlbum = findByCloudId(album);
			if(existsAlbum != null) {
				// A matching mixed album is split. The incoming ID is removed and updated is reset
				// to 0. The album is then rebuilt by merging back the original feed entries of its
				// remaining IDs, skipping any ID not yet seen. The incoming album goes in as a
				// separate entry with status 2.
				if(existsAlbum.isMixingAlbum()) {
					existsAlbum.removeGphotoId(album.getGphotoId());
					String[] rebuildList = PicasaAlbumEntry.getGphotoIds(existsAlbum.getGphotoId());
					existsAlbum.getUpdated().setValue(0L);
					for(String id : rebuildList) {
						GphotoEntry<?> e = originals.get(id.hashCode());
						if(e != null) {
							PicasaAlbumEntry rebuiltAlbum = new PicasaAlbumEntry(e);
							existsAlbum.merge(rebuiltAlbum);
						}
					}
					album.setStatus(2);
					add(album);
				} else {
					existsAlbum.merge(album);
				}
			} else {
				add(album);
			}
		}
	}
	
	/**
	 * Always appends to the list, but registers the entry in the maps only when its cloud ID is
	 * non-empty; the return value tells which happened. SparseArray.append replaces an existing
	 * key, so the latest album wins a shared key.
	 */
	private boolean add(PicasaAlbumEntry entry) {
		albums.add(entry);
		boolean ret = false;
		String rawCloudId = entry.getGphotoId();
		if(!TextUtils.isEmpty(rawCloudId)) {
			String[] ids = PicasaAlbumEntry.getGphotoIds(rawCloudId);
			for(String id : ids) {
				int key = id.hashCode();
				idMap.append(key, entry);
			}
			if(entry.isDateformatAlbum()) {
				long published = PicasaClient.toLocalTime(entry.getPublished());
				publishedMap.append(published, entry);
			}
			ret = true;
		}
		return ret;
	}
	
	public PicasaAlbumEntry[] build() {
		return albums.toArray(new PicasaAlbumEntry[0]);
	}
	
	/**
	 * Returns the first album found under any of the entry's cloud IDs, or null when the ID string
	 * is empty or nothing matches.
	 */
	private PicasaAlbumEntry findByCloudId(PicasaAlbumEntry entry) {
		String rawCloudId = entry.getGphotoId();
		if(!TextUtils.isEmpty(rawCloudId)) {
			PicasaAlbumEntry existing = null;
			/* 一つのアルバムクラウド上での分裂を考慮してすべてのIDで照合 */
			String[] ids = PicasaAlbumEntry.getGphotoIds(rawCloudId);
			for(String id : ids) {
				int key = id.hashCode();
				existing = idMap.get(key);
				// Keys are hash codes, so an entry under the key must also hold the ID; otherwise
				// the album list is searched.
				if(existing != null && !Arrays.asList(PicasaAlbumEntry.getGphotoIds(existing.getGphotoId())).contains(id)) {
					existing = null;
					// The scan runs only when a key was found. For example, if two IDs shared a
					// hash and the later album overwrote the key, a lookup for the first ID lands
					// on the wrong album, fails the check, and the scan finds the right one.
					for(PicasaAlbumEntry album : albums) {
						String[] albumIds = PicasaAlbumEntry.getGphotoIds(album.getGphotoId());
						if(albumIds != null && Arrays.asList(albumIds).contains(id)) {
							existing = album;
							break;
						}
					}
				}
				if(existing != null) {
					break;
				}
			}
			return existing;
		}
		return null;
	}
	
	/**
	 * Uses the same toLocalTime conversion as add's key; returns null when no date-format album
	 * has that time.
	 */
	private PicasaAlbumEntry findByPublished(PicasaAlbumEntry entry) {
		long published = PicasaClient.toLocalTime(entry.getPublished());
		return publishedMap.get(published);
	}
}
