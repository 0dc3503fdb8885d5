/*
 * Shows the third and last tutorial page; its button is handed to the listener that TutorialTop
 * sets, which closes the tutorial on this page.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.milarix.jsphoto.R;

public class TutorialTop3Fragment extends Fragment {
    
    /**
     * Set by the caller after creation and not saved, so a fragment recreated by the system
     * ignores taps until it is set again.
     */
    private View.OnClickListener mOnClickListener;
    
    public static TutorialTop3Fragment newInstance() {
        TutorialTop3Fragment fragment = new TutorialTop3Fragment();
        // Arguments are empty; the page takes no parameters.
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public TutorialTop3Fragment() {
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.tutorial_top_3, container, false);
        final Button button = (Button)v.findViewById(R.id.button);
        // The listener is read at tap time, so one set after the view is built still takes effect.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    // The tapped button is passed on as the view.
                    mOnClickListener.onClick(v);
                }
            }
        });
        return v;
    }
}
