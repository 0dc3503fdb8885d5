/*
 * Float.compare orders the rates ascending and places NaN after every number and -0.0 before 0.0.
 */
package jp.quaretix.android.milarix.jsphoto.v6.service;

import java.util.Comparator;

import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;

/**
 * 忘却率の昇順（より忘れられているアルバムが先）に並べる。
 * 忘却率は最終表示日時・最終通知日時から現在までの日数を負の値で重み付けしたもので、小さいほど古い。
 */
public class AlbumComparator implements Comparator<AlbumV7> {

	@Override
	public int compare(AlbumV7 lhs, AlbumV7 rhs) {
		return Float.compare(lhs.forgetting_rate, rhs.forgetting_rate);
	}
}
