/*
 * Lays out a title text view and a count text view side by side in the LinearLayout's default
 * horizontal orientation. The title takes the spare width through weight 1, and the count keeps
 * its own width. Constructors build both children before reading XML attributes, so the setters
 * called during that pass find their views ready. Title, count and appearance setters store the
 * value in a field and push it to the view. Icons go straight onto the title's compound drawables.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

/**
 * メニュー用のTextViewです。
 * タイトルは左、数字(カウント)は右に表示されます。
 */
public class MenuItemView extends LinearLayout {

	/**
	 * メニューのテキスト表示部分。
	 */
	private TextView mTitleView;
	
	/**
	 * メニューのカウント表示部分。
	 */
	private TextView mCountView;

	/**
	 * タイトルを表す文字列。
	 */
	private CharSequence mTitle;
	
	/**
	 * カウントを表す文字列。
	 */
	private CharSequence mCount;
	
	/**
	 * TextViewに設定されたオプションのスタイル。
	 */
	private int mTextAppearance;
	
	/**
	 * デフォルトコンストラクタ。
	 * @param context 
	 */
	public MenuItemView(Context context) {
		this(context, null);
	}

	/**
	 * デフォルトコンストラクタ。
	 * @param context
	 * @param attrs
	 */
	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView(context);
		retrieveXmlConfiguration(context, attrs);
	}
	
	/**
	 * アイコンを設定します。
	 * @param left テキストの左に設定するアイコン。nullの場合は何も設定されません。
	 * @param right テキストの右に設定するアイコン。nullの場合は何も設定されません。
	 */
	public void setIcon(Drawable left, Drawable right) {
		if (mTitleView != null) {
			// Top and bottom are always null, and a null left or right leaves that side without an
			// icon, replacing any earlier one.
			mTitleView.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
		}
	}
	
	/**
	 * アイコンを設定します。
	 * @param left テキストの左に設定するアイコンリソースID。0以下の場合は何も設定されません。
	 * @param right テキストの右に設定するアイコンリソースID。0以下の場合は何も設定されません。
	 */
	public void setIcon(int left, int right) {
		Drawable leftDrawable = null;
		Drawable rightDrawable = null;
		// Ids of 0 or less, such as the 0 default when XML omits an icon, become null drawables.
		if (left > 0) {
			leftDrawable = getResources().getDrawable(left);
		}
		if (right > 0) {
			rightDrawable = getResources().getDrawable(right);
		}
		setIcon(leftDrawable, rightDrawable);
	}
	
	/**
	 * タイトルを設定します。
	 * @param text タイトル文字列。
	 */
	public void setTitle(CharSequence text) {
		mTitle = text;
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
	}
	
	/**
	 * タイトルを設定します。
	 * @param resource タイトル文字列リソースID。
	 */
	public void setTitle(int resource) {
		CharSequence text = getResources().getText(resource);
		setTitle(text);
	}
	
	/**
	 * カウント表示に使用するテキストを設定します。
	 * @param text カウント表示に使用するテキスト。
	 */
	public void setCount(CharSequence text) {
		mCount = text;
		if (mCountView != null) {
			mCountView.setText(mCount);
		}
	}

	/**
	 * TextViewのスタイルを設定します。
	 * @param resourceId TextViewのスタイル
	 */
	public void setTextAppearance(int resourceId) {
		// The same style goes to both title and count so the two texts match.
		mTextAppearance = resourceId;
		if (mTitleView != null) {
			mTitleView.setTextAppearance(getContext(), mTextAppearance);
		}
		if (mCountView != null) {
			mCountView.setTextAppearance(getContext(), mTextAppearance);
		}
	}
	
	private void createView(Context context) {
		mTitleView = new TextView(context);
		mTitleView.setGravity(Gravity.CENTER_VERTICAL);
		mTitleView.setSingleLine();
		// Weight 1 lets the title absorb leftover width, which pushes the count to the end of the
		// row.
		super.addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		
		mCountView = new TextView(context);
		mCountView.setSingleLine();
		super.addView(mCountView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	private void retrieveXmlConfiguration(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
			
			// インデックスはR.styleable.MenuItemView内の属性の並び順
			final int iconLeftRes = ta.getResourceId(R.styleable.MenuItemView_iconLeft, 0);
			final int iconRightRes = ta.getResourceId(R.styleable.MenuItemView_iconRight, 0);
			setIcon(iconLeftRes, iconRightRes);

			final CharSequence title = ta.getText(R.styleable.MenuItemView_android_text);
			setTitle(title);

			final CharSequence count = ta.getText(R.styleable.MenuItemView_count);
			setCount(count);
			
			final int appearance = ta.getResourceId(R.styleable.MenuItemView_android_textAppearance, 0);
			setTextAppearance(appearance);
			
			// Returns the TypedArray to the framework for reuse, so it must not be read after this
			// call.
			ta.recycle();
		}
	}
}
