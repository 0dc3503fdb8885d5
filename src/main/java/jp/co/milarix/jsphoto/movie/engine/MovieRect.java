/*
 * Rectangle held as four edge coordinates; width and height are plain differences, so swapped
 * edges give negative sizes.
 */
package jp.co.milarix.jsphoto.movie.engine;

public class MovieRect {
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * 枠の幅を取得する
     * @return
     */
    public float width() {
        return right - left;
    }
    
    /**
     * 枠の高さを取得する
     * @return
     */
    public float height() {
        return bottom - top;
    }
}
