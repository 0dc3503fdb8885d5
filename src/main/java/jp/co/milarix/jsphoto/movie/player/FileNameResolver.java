/*
 * Maps a source string to the file name used to load its image.
 */
package jp.co.milarix.jsphoto.movie.player;

/**
 * ファイル名を一意に決めるIF。
 */
public interface FileNameResolver {
	public String resolve(String src);
}
