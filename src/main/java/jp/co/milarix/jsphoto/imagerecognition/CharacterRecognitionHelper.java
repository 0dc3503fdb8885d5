/*
 * Matches character-recognition words from the server against a fixed table of special categories
 * loaded from resources. A lazily created singleton builds the table once, mapping each category
 * word either to an array of allowed keywords or to null when the category word alone is enough.
 * createSpecifiedCharRecog uses getCategoryWord to find a table category among the words, then
 * appends the first keyword that getWord finds, producing one combined string.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

import jp.co.milarix.jsphoto.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterRecognitionHelper {
	/**
	 * Built from the first Context passed to getInstance; later calls ignore their Context
	 * argument.
	 */
	private static CharacterRecognitionHelper mInstance;
	private HashMap<String, String[]> mSpecifiedMap;
	private CharacterRecognitionHelper(Context context) {
		mSpecifiedMap = new HashMap<String, String[]>();
		// Five categories are registered: school and sports also need one of their keywords, while
		// the other three map to null.
		mSpecifiedMap.put(context.getString(R.string.char_recog_special_school), context.getResources().getStringArray(R.array.char_recog_special_school_array));
		mSpecifiedMap.put(context.getString(R.string.char_recog_special_sports), context.getResources().getStringArray(R.array.char_recog_special_sports_array));
		mSpecifiedMap.put(context.getString(R.string.char_recog_special_artmuseum), null);
		mSpecifiedMap.put(context.getString(R.string.char_recog_special_museum), null);
		mSpecifiedMap.put(context.getString(R.string.char_recog_special_internaltour), null);
	}
	public static CharacterRecognitionHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CharacterRecognitionHelper(context);
		}
		return mInstance;
	}
	/** 指定されたカテゴリと取得された文字が特別な文字認識カテゴリ（候補）のペアかを判定する
	 * 
	 * @param category 判定する対象のカテゴリ
	 * @param text 判定する対象の文字認識ワード
	 * @return true:特定のカテゴリ false:それ以外
	 */
	public boolean isSpecifiedCharRecogPair(String category, String text) {
		// An unregistered category never matches.
		if (mSpecifiedMap.containsKey(category)) {
			String[] keywords = mSpecifiedMap.get(category);
			// キーワード指定なしの場合は、ワード存在するだけで条件を満たすものとする
			if (keywords == null) {
				return true;
			}
			// キーワードが存在すれば条件を満たすものとする。
			for (String keyword: keywords) {
				if (keyword.equals(text)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * 文字認識結果の加工
	 * @param metaWords サーバーから返されたレスポンスから編集したJsonの文字認識結果
	 * 					
	 * @return 加工後の文字認識結果を返す。
	 * @throws JSONException
	 */
	public String createSpecifiedCharRecog(JSONArray metaWords) throws JSONException{
		String result = null;
		// HashMap iteration order is unspecified, so when the words contain several registered
		// categories, which one wins does not follow insertion order.
		Set<String> keySet = mSpecifiedMap.keySet();
		// カテゴリのセットを作成し、ループ
		for ( String key: keySet) {
			String[] value = mSpecifiedMap.get(key);
			
			// まずカテゴリ単語を取得
			String cat = getCategoryWord(metaWords, key);
			if (cat == null) {
				// カテゴリ単語なし。対象カテゴリなし
				continue;
			}
			String txt = null;
			if (value != null) {
				txt = getWord(metaWords, value);
			}
			// The result is the category text plus the keyword: category text A with matching
			// keyword B gives AB, and with no keyword list or no keyword found it is just A. A
			// category hit therefore always yields a non-null result.
			result = cat + ((txt == null) ? "" : txt);
			// 複数カテゴリの対応をしていないので、最初に見つかったカテゴリをもって終了する
			break;
		}
		return result;
	}
	/**
	 * 唯一のカテゴリ単語を検索
	 * @param metaWords 検索するJsonArray
	 * @param search_key 検索するカテゴリ単語
	 * @return 見つかった単語（見つからなければnull）
	 * @throws JSONException
	 */
	public String getCategoryWord(JSONArray metaWords, String search_key) throws JSONException{
        String text = null;
        for (int j = 0; j < metaWords.length(); j++) {
        	JSONObject oneRec = metaWords.getJSONObject(j);
        	// Each entry must carry category and text fields; a missing field throws JSONException
        	// up through createSpecifiedCharRecog.
        	String cat = oneRec.getString("category");
        	if (cat.equals(search_key)) {
                // Returns the recognized text of the first entry tagged with this category, not
                // the category key itself.
                text = oneRec.getString("text");
                break;
       		}
		}
        return text;
	}
	/**
	 * 複数の単語から１つづつ引数のJsonArrayとつき合わせ、最初に見つかったものを返す
	 * @param metaWords 検索するJsonArray
	 * @param search_keys 検索対象単語のリスト
	 * @return 見つかった単語（見つからなければnull）
	 * @throws JSONException
	 */
	public String getWord(JSONArray metaWords, String[] search_keys) throws JSONException{
        String text = null;
        // Keywords are tried in array order, so an earlier keyword wins even if a later one
        // appears first among the words.
        for (String sk : search_keys) { 
        	text = getWord(metaWords, sk);
        	if (text != null) break;
        }
        return text;
	}
	/**
	 * 指定された単語と一致する有無を返す
	 * @param metaWords 検索するJsonArray
	 * @param search_key 検索する単語
	 * @return 見つかった単語（見つからなければnull）
	 * @throws JSONException
	 */
	public String getWord(JSONArray metaWords, String search_key) throws JSONException{
        String text = null;
        for (int j = 0; j < metaWords.length(); j++) {
        	JSONObject oneRec = metaWords.getJSONObject(j);
			String word = oneRec.getString("text");
           	// Matching is exact and case-sensitive. On a match the result equals search_key, so
           	// the return value only signals presence.
           	if (word.equals(search_key)) {
                text = word;
                break;
       		}
		}
        return text;
	}
}
