/*
 * Supplies the shared base for the related-album selectors. It holds the Context they query
 * through. It appends the two reason columns, reason_type then reason, to a projection, and the
 * two matching values to each row. A subclass builds its result matrix with
 * appendFixedColumns(projection) and fills each row with appendFixedData, so the column order and
 * the value order line up.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.Context;

import java.util.ArrayList;

abstract class AbsRelatedAlbumLogic implements IRelatedAlbumLogic {

    private Context mContext;
    private final static String[] FIXED_COLUMNS = new String[] {
        "reason_type",
        "reason"};

    public Context getContext() {
        return mContext;
    }

    /**  関連アルバム選定理由が格納されたカラムリストを付加します。
     * エイリアスを付加する場合は、戻り値のカーソルから選定理由を取得する際に
     * カラム番号を指定して取得してください。
     *
     * @param original 元のカラムリスト
     *
     * @return 選定理由が付加されたカラムリスト
     */
    public static String[] appendFixedColumns(String[] original) {
        // For original {"_id","name"} the result is {"_id","name","reason_type","reason"}; the
        // input array is not modified.
        String[] columns = new String[original.length + FIXED_COLUMNS.length];
        System.arraycopy(original, 0, columns, 0, original.length);
        System.arraycopy(FIXED_COLUMNS, 0, columns, original.length, FIXED_COLUMNS.length);
        return columns;
    }

    public AbsRelatedAlbumLogic(Context context) {
        this.mContext = context;
    }

    /** 出力カラムに加えるカラムを指定する
     * 
     * @param original  元のカラムリスト
     * @param addition  追加するカラムリスト
     * 
     * @return  追加後のカラムリスト
     */
    public String[] appendProjection(String[] original, String... addition) {
        String[] projectionTemp = new String[original.length + addition.length];
        System.arraycopy(original, 0, projectionTemp, 0, original.length);
        System.arraycopy(addition, 0, projectionTemp, original.length, addition.length);
        return projectionTemp;
    }

    /** データに選定理由を付加します。
     * @param original 選定元のアルバムデータ
     * @param reason 選定理由
     * 
     * @return 選定理由を付与したデータ
     */
    public ArrayList<Object> appendFixedData(ArrayList<Object> original, Object reason) {
        // Adds to the given list in place and returns that same list; getType() goes first so the
        // two values line up with reason_type, reason.
        original.add(this.getType());
        original.add(reason);
        return original;
    }
}
