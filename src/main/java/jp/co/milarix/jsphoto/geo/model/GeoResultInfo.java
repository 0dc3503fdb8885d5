package jp.co.milarix.jsphoto.geo.model;

/**
 * 逆ジオコーディングの結果1件（タイル座標と国・都道府県・市区町村、元の写真のパス）。
 * tile_cache の行や逆ジオコーダの応答から作られ、どの値も null を取りうる。
 */
public class GeoResultInfo {

	private int tileX;
	private int tileY;
	private String country;
	private String prefecture;
	private String city;
	private String picturePath;

	public int getTileX() {
		return tileX;
	}

	public void setTileX(int tileX) {
		this.tileX = tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public void setTileY(int tileY) {
		this.tileY = tileY;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPrefecture() {
		return prefecture;
	}

	public void setPrefecture(String prefecture) {
		this.prefecture = prefecture;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}
}
