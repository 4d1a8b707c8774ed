/*
 * Splits one shared game list into pages, creating a fresh GameListFragment in getItem with its
 * page index, the common page size and the click listener. FragmentStatePagerAdapter keeps and
 * destroys those fragments.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

public class GameListPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = GameListPagerAdapter.class.getSimpleName();

	private final int mItemsPerPage;
	private final List<Map<String,Object>> mGameList;
	private final AdapterView.OnItemClickListener mItemClickListener;

	public GameListPagerAdapter(FragmentManager fm, List<Map<String,Object>> gameList, AdapterView.OnItemClickListener listener, int items_per_page) {
		super(fm);
		mItemsPerPage = items_per_page;
		mGameList = gameList;
		mItemClickListener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		GameListFragment f = new GameListFragment();
		f.setData(position, mItemsPerPage, mGameList, mItemClickListener);
		return f;
	}

	/**
	 * Example: 25 items at 10 per page gives (25 + 9) / 10 = 3 pages, and a null list gives 0.
	 */
	@Override
	public int getCount() {
		// Round the division up so a partly filled last page is counted
		return (mGameList != null) ? (mGameList.size() + mItemsPerPage - 1) / mItemsPerPage : 0;
	}
}
