/*
 * Shows the second tutorial page. Without an album it hides the slideshow view and shows a static
 * image. With one it shows a header with the album's date and the album's image, and loads the
 * album into the slideshow view. TutorialTop passes the album with setAlbumInfo and calls
 * setupTutorialSlideshow, then calls startSlideshow once the slideshow exists and the page is at
 * rest. onCreateView runs the same setup, so an album set before the view exists still takes
 * effect.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.movie.player.MovieView;
import jp.co.milarix.jsphoto.movie.player.RecolleMovieView;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class TutorialTop2Fragment extends Fragment {
    
    private AlbumInfo mAlbumInfo;
    private View.OnClickListener mOnClickListener;
    
    public static TutorialTop2Fragment newInstance() {
        TutorialTop2Fragment fragment = new TutorialTop2Fragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public TutorialTop2Fragment() {
    }
    
    public void setAlbumInfo(AlbumInfo albumInfo) {
        mAlbumInfo = albumInfo;
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
    
    /**
     * Does nothing while the fragment has no view; onCreateView will then apply whatever album has
     * been set by that time.
     */
    public void setupTutorialSlideshow() {
        View fragmentView = getView();
        
        if (fragmentView != null) {
            setupTutorialSlideshow(fragmentView);
        }
    }
    
    private void setupTutorialSlideshow(View fragmentView) {
        final ImageView content = (ImageView)fragmentView.findViewById(R.id.content);
        final RecolleMovieView slideshow = (RecolleMovieView)fragmentView.findViewById(R.id.slideshow);
        final TextView headerText = (TextView)fragmentView.findViewById(R.id.headerText);
        
        // With a null album the slideshow view is hidden and a fixed image stands in for the
        // album.
        if (mAlbumInfo == null) {
            slideshow.setVisibility(View.INVISIBLE);
            content.setImageResource(R.drawable.tutorial_2_content);
        } else {
            final Calendar cal = Calendar.getInstance();
            // dateBase is read as epoch milliseconds, formatted with the date pattern from
            // resources, and placed into the header format string.
            cal.setTimeInMillis(mAlbumInfo.dateBase);
            String formattedDate = DateFormat.format(getString(R.string.dateformat_yyyy_mm_dd), cal).toString();
            headerText.setText(String.format(getResources().getText(R.string.tutorial_2_header_text_format).toString(), formattedDate));
            
            ImageLoader.getInstance().displayImage(mAlbumInfo.getFile(), content, JsPhotoApplication.getDisplayImageOptions());
            slideshow.setVisibility(View.VISIBLE);
            slideshow.setOnEndListener(new MovieView.OnEndListener() {
                @Override
                public void onEnd() {}
            });
            slideshow.setReadyCallback(new MovieView.ReadyCallback() {
                public void ready() {}

                public void failed(Throwable t) {
                }
            });
            
            // A failed load is logged and leaves the page showing the album image.
            try {
                slideshow.loadTutorialAlbum(getActivity(), mAlbumInfo.id, false);
            } catch (Exception e) {
                Log.e("TutorialTop", "error has occurred", e);
            }
        }
    }
    
    /**
     * Does nothing without a view or an album. Otherwise setup runs again, reloading the album,
     * before the view is stopped and started.
     */
    public void startSlideshow() {
        final View fragmentView = getView();
        
        if (fragmentView != null) {
            RecolleMovieView slideshow = (RecolleMovieView)fragmentView.findViewById(R.id.slideshow);
            if (mAlbumInfo != null) {
                setupTutorialSlideshow(fragmentView);
                slideshow.stop();
                slideshow.start();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.tutorial_top_2, container, false);
        // getView() is still null at this point, so the inflated view is passed directly to setup.
        setupTutorialSlideshow(v);
        final Button button = (Button)v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
