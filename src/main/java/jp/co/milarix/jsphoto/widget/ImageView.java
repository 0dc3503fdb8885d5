package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ImageView for layouts (the loading animation of the slideshow list); it adds nothing to
 * android.widget.ImageView.
 */
public class ImageView extends android.widget.ImageView {

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
