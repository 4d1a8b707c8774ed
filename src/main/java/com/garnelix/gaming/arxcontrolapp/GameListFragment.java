/*
 * Shows one page of a game grid. setData must run before the view is built: it picks the page's
 * slice of the shared list and the click listener, and onCreateView binds that slice through
 * ExtendedSimpleAdapter to grid cells. While the grid scrolls, the fragment compares the top
 * cell's offset with the previous call. It shows the activity's search view when item 0 is pulled
 * down and collapses it when scrolling down further in, using a larger pixel threshold in portrait
 * than in landscape.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class GameListFragment extends Fragment {
	private static final String TAG = GameListFragment.class.getSimpleName();

	private List<Map<String, Object>> mGameList;
	private AdapterView.OnItemClickListener mItemClickListener;
	private int mItemsPerPage;

	/**
	 * -1 means no baseline yet, so the first onScroll only records the position.
	 */
	private int oldFirstVisibleItem = -1;
	private int oldTop = -1;
	/**
	 * The offset change must exceed this many pixels before the search view toggles.
	 */
	private static final int VERTICAL_MAX_SCROLL_DIFF = 10;
	private static final int HORIZONTAL_MAX_SCROLL_DIFF = 5;

	/**
	 * page is zero-based, and a negative items_per_page keeps the whole list unpaged.
	 */
	public void setData(int page, int items_per_page, List<Map<String, Object>> gameList, AdapterView.OnItemClickListener listener) {
		mItemsPerPage = items_per_page;
		if (mItemsPerPage < 0) {
			mGameList = gameList;
		} else {
			// With 25 games at 10 per page, page 2 gives subList(20, 25), and min clamps the
			// partial last page; the sublist is a view backed by gameList.
			mGameList = gameList.subList(items_per_page * page, Math.min(gameList.size(), (page+1) * items_per_page));
		}
		mItemClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_list, container, false);
		// The grid is wired when the list is set; the listener can still be null here.
		if (mGameList != null) {
			//Find and set the adapters
			GridView gv = (GridView) rootView.findViewById(R.id.gv_game_list);
			gv.setOnItemClickListener(mItemClickListener);
			gv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					calculateListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			});

			// The keys map by position to the view ids, so each item's "game_pic" value fills
			// game_list_pic, and so on.
			SimpleAdapter adapter = new ExtendedSimpleAdapter(getActivity(),
					mGameList,
					R.layout.games_item_view,
					new String[] { "game_pic", "game_name", "game_date", "game_status", "game_bg"},
					new int[] {R.id.game_list_pic, R.id.game_list_name, R.id.game_list_date, R.id.game_list_sta, R.id.game_list_bg},
					null);
			gv.setAdapter(adapter);
		}
		return rootView;
	}

	private void calculateListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Offsets are only comparable while the same item stays first; when it changes, the else
		// branch takes a new baseline.
		if (firstVisibleItem == oldFirstVisibleItem) {
			// getChildAt(0) is the topmost visible cell, and its top shrinks as content moves up.
			int top = view.getChildAt(0).getTop();
			SearchView searchView = (SearchView) getActivity().findViewById(R.id.id_searchView);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// If first item, check to see if we should hide or show search-view
				if ((firstVisibleItem == 0) && (top > oldTop) && Math.abs(top - oldTop) > VERTICAL_MAX_SCROLL_DIFF) {
					// User scrolled up, shows searchview
					if (searchView != null) {
						// Restoring WRAP_CONTENT height gives the search view its space back after
						// being collapsed.
						searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						searchView.setVisibility(android.view.View.VISIBLE);
					}
				}
				// User scrolled down, hides searchview
				else if ((firstVisibleItem != 0) && (top < oldTop) && (Math.abs(top - oldTop) > VERTICAL_MAX_SCROLL_DIFF)) {
					if (searchView != null) {
						// Height 0 plus INVISIBLE collapses the view so the grid takes its space,
						// instead of leaving a blank gap.
						searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
						searchView.setVisibility(android.view.View.INVISIBLE);
					}
				}
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// If first item, check to see if we should hide or show search-view
				if ((firstVisibleItem == 0) && (top > oldTop) && Math.abs(top - oldTop) > HORIZONTAL_MAX_SCROLL_DIFF) {
					// User scrolled up, shows searchview
					if (searchView != null) {
						searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						searchView.setVisibility(android.view.View.VISIBLE);
					}
				}
				// User scrolled down, hides searchview
				else if ((firstVisibleItem != 0) && (top < oldTop) && (Math.abs(top - oldTop) > HORIZONTAL_MAX_SCROLL_DIFF)) {
					if (searchView != null) {
						searchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
						searchView.setVisibility(android.view.View.INVISIBLE);
					}
				}
			}

			// Example in portrait: oldTop -5, then top 8 on item 0 gives a difference of 13, which
			// exceeds 10, so the view is shown and 8 becomes the baseline.
			oldTop = top;
		} else {
			// If scrolled to somewhere below and does not yet know a previous scroll differential, set initial values
			View topChild = view.getChildAt(0);
			// An empty grid has no child, so no baseline is recorded.
			if (topChild != null) {
				oldFirstVisibleItem = firstVisibleItem;
				oldTop = topChild.getTop();
			}
		}
	}
}
