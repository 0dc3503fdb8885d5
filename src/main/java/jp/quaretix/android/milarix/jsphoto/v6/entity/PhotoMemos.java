/*
 * Memo text for one photo, linked by photoId; every field may be null.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

/**
 * メモのエンティティ
 *
 */
public class PhotoMemos {
	public Long _id;
	public Long photoId;
	public String memo;	

}
