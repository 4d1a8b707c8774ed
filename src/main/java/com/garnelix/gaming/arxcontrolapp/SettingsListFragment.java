/*
 * Builds the settings menu of five fixed entries and shows the app version under it. A click
 * clears the highlight from the last row, colours the clicked row, and asks SettingsActivity to
 * switch fragments by that position. lastHighlightItem is shared by the click handler and
 * setHighlightIndex, so the next click knows which row to clear.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsListFragment extends Fragment
{
	public static final String TAG = SettingsListFragment.class.getSimpleName();

	private SimpleAdapter settingMainAdapter;
	private ArrayList<HashMap<String,Object>> settingMainList;
	/**
	 * ARGB colour with full alpha. Clearing uses 0x00FFFFFF, whose zero alpha makes it
	 * transparent.
	 */
	private static final int settingMainItemBackGroundHightlightColor =  0xFF5686BF;
	private ArxControlApp theApp;

	/**
	 * Starts at 0, the first entry.
	 */
	public int lastHighlightItem = 0;
	
	   public static SettingsListFragment newInstance() {
	        SettingsListFragment f = new SettingsListFragment();
	        return f;
	    }	
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_settings_main, container, false);

		theApp = ((ArxControlApp)getActivity().getApplicationContext());
		
		initSettingMainList(rootView);
		
		return rootView;
	}

	
	private void initSettingMainList(View rootView)
	{
		settingMainList = new ArrayList<HashMap<String,Object>>();

		// The order of additions fixes the position given to switchFragment: 0 connection, 1
		// games, 2 applets, 3 power saver, 4 applet selector.
		HashMap<String,Object> item1 = new HashMap<String,Object>();
		item1.put("name", getResources().getString(R.string.settings_phone_connection_title));
		item1.put("pic", R.drawable.connection_device_lit);
		settingMainList.add(item1);

		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("name", getResources().getString(R.string.settings_phone_games_title));
		item2.put("pic", R.drawable.connection_lgs_lit);
		settingMainList.add(item2);

		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("name", getResources().getString(R.string.settings_phone_applets_title));
		item3.put("pic", R.drawable.settings_icon_applets);
		settingMainList.add(item3);

		HashMap<String, Object> item4 = new HashMap<String, Object>();
		item4.put("name", getResources().getString(R.string.settings_power_saver_title));
		item4.put("pic", R.drawable.icon_powersaver3);
		settingMainList.add(item4);

		HashMap<String, Object> item5 = new HashMap<String, Object>();
		item5.put("name", getResources().getString(R.string.settings_applet_selector));
		item5.put("pic", R.drawable.app_menu_icon);
		settingMainList.add(item5);

		final ListView listview = (ListView)rootView.findViewById(R.id.lvSettingsMainList);
		
		// "pic" binds to the image view and "name" to the text view.
		settingMainAdapter =  new SimpleAdapter(getActivity(), settingMainList, R.layout.setting_main_item_view, 
			    		new String[] {"pic", "name"}, 
			    		new int[] {R.id.setting_main_pic,R.id.setting_main_name });
		
	
		listview.setAdapter(settingMainAdapter);
		listview.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{
			@Override	
			public void onItemClick(AdapterView<?> adView, View target,int position, long id) 
			{
				// Move the highlight to the clicked item
				View lastHighlightedView = listview.getChildAt(lastHighlightItem);
				// The old row is cleared before the new one is coloured, so after a click only the
				// clicked row carries the highlight.
				lastHighlightedView.setBackgroundColor(0x00FFFFFF);
		    	target.setBackgroundColor(settingMainItemBackGroundHightlightColor);
		    	lastHighlightItem = position;
				
				SettingsActivity activity = (SettingsActivity) getActivity();
				activity.switchFragment(position);
			}
		});

		// Populate the version string
		TextView tv = (TextView)rootView.findViewById(R.id.tvSettingsVersionNum);
		
		// The version view is optional in the layout, and the text is set only when it is present.
		if (tv != null)
		{
			String appString;
			try 
			{
				PackageInfo pInfo;
				// Flag 0 asks only for basic package data, which includes versionName.
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				appString =  getString(R.string.version) + " : " + pInfo.versionName;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// If the app's own package is not found, the text falls back to the
				// version-not-found string.
				appString = getString(R.string.versionNotFound);
			}
	
			tv.setText(appString);
		}
		
	}

	
	/**
	 * Colours the row at index and records it as the row the next click will clear. It does not
	 * clear any previously highlighted row.
	 */
	public void setHighlightIndex(int index)
	{
		ListView listview = (ListView)getView().findViewById(R.id.lvSettingsMainList);
		View selectedView = listview.getChildAt(index);
		selectedView.setBackgroundColor(settingMainItemBackGroundHightlightColor);
		lastHighlightItem = index;
		
	}
}
