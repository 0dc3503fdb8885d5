package jp.co.milarix.jsphoto.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter that also tells which fragment is alive for a position: the fragments
 * are recorded as the pager instantiates and destroys them.
 */
public abstract class FragmentStatePagerAdapterCompat extends FragmentStatePagerAdapter {

	private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	public FragmentStatePagerAdapterCompat(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * 指定位置の生存中のFragmentを取得
	 * 
	 * @return the fragment, or null when the pager holds none for the position
	 */
	public Fragment getFragment(int position) {
		return mFragments.get(position);
	}
}
