/*
 * Holds the colors and typeface used for drawing, with a built-in default for every color. load
 * overwrites only the int color fields whose names appear both in the style key resource and in
 * the given properties, using reflection to match each key to a field name. init sets the general
 * typeface separately, and clone copies all values into a new instance, so one loaded style can be
 * handed out as independent copies.
 */
package jp.co.milarix.style;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.util.FontUtil;
import jp.co.milarix.util.Util;

/**
 * スタイル。
 *
 */
public class DrawStyle implements Cloneable {

    /**
     * Log tag for the warnings load writes when a color value fails to parse.
     */
    private static final String TAG = "DrawStyle";

    /**
	 * 背景色を取得または設定します。
	 */
    public int back_color = Color.rgb(0xff, 0xf8, 0xf8);

    /**
	 * 文字色を取得または設定します。
	 */
    public int text_color = Color.rgb(0, 0, 0);

    /**
     * 線色を取得または設定します。
     */
    public int line_color = Color.argb(0xff, 200, 200, 200);

    /**
     * リンク色を取得または設定します。
     */
    public int link_color = Color.argb(0xff, 30, 30, 180);

    /**
     * エラー色を取得または設定します。
     */
    public int error_color = Color.argb(0xff, 200, 30, 30);

    /**
     * ヘッダー帯の背景色を取得または設定します。
     */
    public int title_header_back_color = Color.argb(0xff, 120, 120, 120);

    /**
     * ヘッダー帯の文字色を取得または設定します。
     */
    public int title_header_text_color = Color.argb(0xff, 230, 230, 230);

    public int back_color_base = Color.argb(0xff, 0xff, 0xff, 0xff);

    /**
     * 選択に対する背景色
     */
    public int back_color_selected = Color.argb(0xff, 0xff, 0xff, 140);

    /**
     * カレンダー上の日付の色
     */
    public int day_number_color_base = Color.argb(0xff, 50, 50, 50);

    /**
     * 一般文字のフォントスタイル
     */
    public Typeface typeface_general;

    /**
     * フォントパス。
     */
    public String general_font_path = null;

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // Every color, the typeface and the font path are copied.
        DrawStyle cloneStyle = new DrawStyle();
        cloneStyle.back_color = this.back_color;
        cloneStyle.text_color = this.text_color;
        // The typeface reference is shared between the original and the copy, not duplicated.
        cloneStyle.typeface_general = this.typeface_general;
        cloneStyle.line_color = this.line_color;
        cloneStyle.link_color = this.link_color;
        cloneStyle.error_color = this.error_color;
        cloneStyle.title_header_back_color = this.title_header_back_color;
        cloneStyle.title_header_text_color = this.title_header_text_color;
        cloneStyle.back_color_base = this.back_color_base;
        cloneStyle.back_color_selected = this.back_color_selected;
        cloneStyle.day_number_color_base = this.day_number_color_base;
        cloneStyle.general_font_path = this.general_font_path;

        return cloneStyle;
    }

    /**
     * スタイルファイルから読み込み
     * 
     * @param properties
     * @param context
     */
    public void load(Context context, Properties properties) {
        // Only keys listed in this resource array are read; any other property is ignored, even
        // when it names a color field.
        String[] keyes = context.getResources().getStringArray(R.array.style_keys);
        Field[] fields = DrawStyle.class.getDeclaredFields();
        HashMap<String, Field> hashFields = new HashMap<String, Field>();
        // Only int fields go into the map, so keys naming the typeface or the font path never
        // reach the setter.
        for (Field f : fields) {
            // フィールドをマップにリストアップ
            if (f.getType() == int.class) {
                hashFields.put(f.getName(), f);
            }
        }

        for (String key : keyes) {
            if (properties.containsKey(key)) {
                // A listed key with no matching int field is skipped without a warning.
                if (!hashFields.containsKey(key)) {
                    continue;
                }
                Field f = hashFields.get(key);
                Class<?> clazz = f.getType();
                if (clazz == int.class) {
                    int defValue = 0;
                    try {
                        // The field's current value, either its default or a value set by an
                        // earlier load, is the fallback.
                        defValue = f.getInt(this);
                    } catch (IllegalArgumentException e) {
                    } catch (IllegalAccessException e) {
                    }
                    int value = defValue;
                    try {
                        // On an unparsable value the warning is logged and the field keeps its
                        // fallback; for example, a bad text_color on a fresh instance leaves it at
                        // rgb(0, 0, 0).
                        value = Util.getColor(properties.getProperty(key));
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, key + " is " + e.getMessage());
                    }
                    try {
                        // Writes the value back through reflection; access failures are swallowed,
                        // so the field stays as it was.
                        hashFields.get(key).set(this, value);
                    } catch (IllegalArgumentException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
            }
        }
    }

    /**
     * @param context
     * @throws PackageManager.NameNotFoundException
     */
    public void init(Context context) throws PackageManager.NameNotFoundException {
        // Sets only the typeface and leaves general_font_path untouched; a NameNotFoundException
        // from the font lookup propagates to the caller.
        typeface_general = FontUtil.getTextFont(context);
    }
}
