/*
 * Collects the Facebook albums for one sync pass. The constructor first loads every stored album
 * row with Facebook priority, and put then adds entries taken from the feed. put matches entries
 * by cloud id: a match is merged only when the stored entry is a mixing album and is otherwise
 * left as is, while an unmatched entry is appended. build returns all entries in insertion order,
 * with stored rows first and then new feed entries.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class AlbumListModel extends ContextWrapper {
	
	
	private final ArrayList<FacebookAlbumEntry> albums;
	/**
	 * Keys are String.hashCode values of cloud ids, so two different ids with equal hashes share
	 * one slot; lookups compare the id and otherwise search the album list.
	 */
	private final SparseArray<FacebookAlbumEntry> idMap = new SparseArray<FacebookAlbumEntry>();
	private final TimingLogger mLogger;

	
	public AlbumListModel(Context base, TimingLogger logger) {
		super(base);
		
		this.mLogger = logger;
		this.albums = new ArrayList<FacebookAlbumEntry>();
		this.initialize();
	}
	
	
	/**
	 * The getX indices follow the projection order, so adding or reordering columns means changing
	 * both. Every loaded row gets status 0. A null cursor leaves the model empty.
	 */
	private void initialize() {

		ContentResolver cr = this.getContentResolver();

		// DBに存在する写真集を構築
		Cursor cursor = cr.query(
				JsPhotoProvider.Album.CONTENT_URI_TABLE,
				new String[] {
					"_id", "name", "date_base", "cloud_id",
					"date_added", "date_updated", "data",
					"_count", "category",
				},
				"priority = ?",
				new String[]{String.valueOf(DBParams.PRIORITY_FACEBOOK)},
				null);
		if(cursor != null) {
			this.mLogger.addSplit("DB内にあるアルバムを取得 #" + cursor.getCount());

			if(cursor.moveToFirst()) {
				do {
					FacebookAlbumEntry entry = new FacebookAlbumEntry(cursor.getLong(0));
					
					entry.setTitle(cursor.getString(1));
					entry.setDateBase(cursor.getLong(2));
					entry.setCloudId(cursor.getString(3));
					entry.setDateAdded(cursor.getLong(4));
					entry.setDateUpdated(cursor.getLong(5));
					entry.setStatus(0);
					entry.setData(cursor.getString(6));
					entry.setPhotoCount(cursor.getInt(7));
					entry.setCategory(cursor.getInt(8));
					
					this.add(entry);
				} while(cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		this.mLogger.addSplit("DB内にあるアルバムのmapを作成 #" + this.albums.size());
	}
	
	/**
	 * When the cloud id is empty there is never a match, so the entry is always appended, even if
	 * it duplicates another.
	 */
	public void put(FacebookAlbumEntry newEntry) {
		
		final FacebookAlbumEntry alreadyAlbum = this.findByCloudId(newEntry);
		if(alreadyAlbum != null) {
			if(alreadyAlbum.isMixingAlbum()) {
				alreadyAlbum.merge(newEntry);
			}
		} else {
			this.add(newEntry);
		}
		
	}
	
	/**
	 * Every entry goes into the list, but only those with a non-empty cloud id are indexed; the
	 * return value says which. If the hash is already present, SparseArray.append replaces that
	 * slot, and the earlier entry stays reachable only through the list scan in findByCloudId.
	 */
	private boolean add(FacebookAlbumEntry entry) {
		
		this.albums.add(entry);
		
		final String cloudId = entry.getCloudId();
		if(TextUtils.isEmpty(cloudId))
			return false;
		
		final int key = cloudId.hashCode();
		this.idMap.append(key, entry);
		
		return true;
	}
	
	
	/**
	 * Returns a snapshot array, so later put calls do not change an array already returned.
	 */
	public FacebookAlbumEntry[] build() {
		return this.albums.toArray(new FacebookAlbumEntry[0]);
	}
	
	
	/**
	 * A null slot means no indexed id has this hash. On a hash hit with a different id (for
	 * example "Aa" and "BB" both hash to 2112), the list is scanned from the end, so the most
	 * recently added entry with that id wins.
	 */
	private FacebookAlbumEntry findByCloudId(FacebookAlbumEntry entry) {
		
		final String cloudId = entry.getCloudId();
		if(TextUtils.isEmpty(cloudId))
			return null;
		
		final int key = cloudId.hashCode();
		FacebookAlbumEntry existsEntry = this.idMap.get(key);
		
		if(existsEntry != null && !cloudId.equals(existsEntry.getCloudId())) {
			existsEntry = null;
			for(int i = this.albums.size() - 1; i >= 0; i--) {
				if(cloudId.equals(this.albums.get(i).getCloudId())) {
					existsEntry = this.albums.get(i);
					break;
				}
			}
		}
		
		return existsEntry;
	}
	
	
}
