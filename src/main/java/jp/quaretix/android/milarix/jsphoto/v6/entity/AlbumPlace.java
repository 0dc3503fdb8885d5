/*
 * Place record for an album, with country, prefecture and city names plus two integer tile
 * coordinates, built either directly or from the current cursor row.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.database.Cursor;

/**
 * アルバム地名エンティティ.
 */
public class AlbumPlace {
	public long id;
	public String country;
	public String prefecture;
	public String city;
	public int tileX;
	public int tileY;

	/**
	 * With this constructor, tileX and tileY keep their default value of 0.
	 */
	public AlbumPlace(long id, String country, String prefecture, String city) {
		this.id = id;
		this.country = country;
		this.prefecture = prefecture;
		this.city = city;
	}
	public AlbumPlace(long id, String country, String prefecture, String city, int tileX, int tileY) {
		this.id = id;
		this.country = country;
		this.prefecture = prefecture;
		this.city = city;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/**
	 * カーソルからエンティティを生成する.
	 * @param c 現在行を指すカーソル
	 * @return アルバム地名エンティティ
	 */
	public static AlbumPlace valueOf(Cursor c) {
		// Reads the row the cursor already points at and does not move the cursor, so the caller
		// must position it first; the columns _id, country, prefecture, city, tile_x and tile_y
		// must all be present.
		long id = c.getLong(c.getColumnIndex("_id"));
		String country = c.getString(c.getColumnIndex("country"));
		String prefecture = c.getString(c.getColumnIndex("prefecture"));
		String city = c.getString(c.getColumnIndex("city"));
		int tileX = c.getInt(c.getColumnIndex("tile_x"));
		int tileY = c.getInt(c.getColumnIndex("tile_y"));
		AlbumPlace place = new AlbumPlace(id, country, prefecture, city, tileX, tileY);
		return place;
	}



}
