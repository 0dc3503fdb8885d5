package jp.co.milarix.common.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import jp.co.milarix.jsphoto.R;

/**
 * 自動的に連打防止機能が付与されたポジティブボタンのカスタムクラス
 */
public class JSPositiveButton extends Button {

	/**
	 * Context
	 */
	private Context mContext;

	/**
	 * 再有効化に使用するHandler
	 */
	private Handler mHandler = new Handler();

	/**
	 * 元々設定しようとしていたリスナ
	 */
	private OnClickListener originListener;

	/**
	 * コンストラクタ
	 * @param context Activity
	 */
	public JSPositiveButton(Context context) {
		super(context);
		init(context);
	}

	/**
	 * コンストラクタ
	 * @param context Activity
	 * @param atts attributes
	 */
	public JSPositiveButton(Context context, AttributeSet atts) {
		super(context, atts);
		init(context);
	}

	/**
	 * コンストラクタ
	 * @param context Activity
	 * @param atts attributes
	 * @param defStyle defStyle
	 */
	public JSPositiveButton(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
		init(context);
	}

	/**
	 * 初期化処理
	 * @param context Activity
	 */
	private void init(Context context){
		// The constructors call this after super, so the background and text colour set in code
		// override any XML attributes for them.
		mContext = context;

		// 背景のセレクタを設定
		setBackgroundResource(R.xml.sel_btn_positive);

		// 文字の色を定義
		setTextColor(mContext.getResources().getColor(R.color.btn_js_positivie_text_color));

	}

	/**
	 * OnClickListenerの設定(自動的に連打防止機能が付与される)
	 * @param l OnClickListener
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {

		// OnClickListenerの設定
		originListener = l;
		// The wrapper is installed even when l is null, so every click still disables the button
		// for 500 ms. The wrapper reads originListener when it runs, so a later call replaces the
		// target.
		super.setOnClickListener( new OnClickListener() {

				// Disabling comes first, so a second tap that arrives while the wrapped listener
				// runs is ignored. The re-enable is posted before the wrapped listener runs, so it
				// happens even if that listener throws.
				@Override
				public void onClick(View v) {

					// 一旦無効にする
					setEnabled(false);

					// 0.5秒後に有効にする
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// This always re-enables the button after 500 ms. It can override a
							// setEnabled(false) that the wrapped listener made on purpose.
							setEnabled(true);
						}

					}, 500);

					// 元々のリスナ設定を呼び出す
					if (originListener != null){
						originListener.onClick(v);
					}
				}
			});

	}

}
