/*
 * Contract for photo-feed entry data that extends Extensible with a getter and setter for an album
 * type string and for an album photo count.
 */
package jp.quaretix.android.google.photo.model.structure;

import com.google.gdata.data.photos.Extensible;

public interface GphotoDataCompat extends Extensible{
	
	
	
	/**
	 * アルバムの種類を設定します。
	 * @param albumType アルバムの種類
	 */
	public void setAlbumType(String albumType);
    
	/**
	 * アルバムの種類を取得します。
	 */
	public String getAlbumType();
	    
	/**
	 * アルバムの写真数を取得します。
	 */
	public Integer getNumphotos();
	    
	/**
	 * アルバムの写真数を設定します。
	 * @param numphotos 写真数
	 */
	public void setNumphotos(Integer numphotos);
}
