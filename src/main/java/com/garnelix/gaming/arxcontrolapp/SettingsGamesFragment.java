/*
 * Lists the games reported by the connected client, each with its icon, title and a switch. The
 * switch is on when the game is not in the hidden set stored for the current server's display
 * name. Flipping a switch adds the game's id to that stored set or removes it. The list is built
 * once when the view is created and is not reloaded on resume.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.garnelix.gaming.arxcontrolapp.lgsconnection.GameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsGamesFragment extends Fragment
{
	public static final String TAG = SettingsGamesFragment.class.getSimpleName();
	private ArxControlApp theApp;
	private ExtendedSimpleAdapter mGamesAdapter;
	private static final String ITEM_GAME_ID = "game_id";
	private static final String ITEM_GAME_PIC = "game_pic";
	private static final String ITEM_GAME_NAME = "game_name";
	private static final String ITEM_GAME_SHOW = "game_show";

	private List<Map<String, Object>> mMyGamesList;
	
	   public static SettingsGamesFragment newInstance() {
	        SettingsGamesFragment f = new SettingsGamesFragment();
	        return f;
	    }	
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		theApp = ((ArxControlApp)getActivity().getApplicationContext());

		View rootView = inflater.inflate(R.layout.fragment_settings_games, container, false);
		
		initGameList(rootView);
		
		return rootView;
 	}


	private void initGameList(View rootView)
	{
		mMyGamesList = new ArrayList<Map<String, Object>>();
		
		
		// Get the hidden game list for the current server so we can set the show switch properly
		Set <String> HiddenGamesSet = Settings.getHiddenGameList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName());
		
		// Reads the game list from lgsClient, so a client must exist when this view is created.
		GameData gds[] = theApp.lgsConnection.lgsClient.getGameList();
		for (GameData gd : gds)
		{
			HashMap<String, Object> item = new  HashMap<String, Object> ();
			item.put(ITEM_GAME_ID, gd.gameID);
			// Icon bytes are decoded into a Bitmap once, while the list is built.
			item.put(ITEM_GAME_PIC, BitmapFactory.decodeByteArray(gd.iconImage,0, gd.iconImage.length));
			item.put(ITEM_GAME_NAME, Utils.convTitle(gd.title));
			// Show is the inverse of hidden. A game id found in the set gives a switch that starts
			// off.
			item.put(ITEM_GAME_SHOW, !HiddenGamesSet.contains(gd.gameID));
			mMyGamesList.add(item);
		}
		
		ListView listview = (ListView)rootView.findViewById(R.id.lvGameList);
		
		// The game id is not bound to any view; it stays in the row map for SwitchClickListener to
		// read.
		mGamesAdapter =  new ExtendedSimpleAdapter(getActivity(), mMyGamesList, R.layout.setting_games_item_view, 
				    		new String[] {ITEM_GAME_PIC, ITEM_GAME_NAME, ITEM_GAME_SHOW}, 
				    		new int[] {R.id.settings_game_pic, R.id.settings_game_name, R.id.sw_settings_games},
				    		new ItemClickHandler());
	
		listview.setAdapter(mGamesAdapter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	
	class ItemClickHandler implements ItemInListViewClickHandler
	{
		@Override
		public void setListener(View v, int id, int position) 
		{
			switch (id)
			{
				case R.id.sw_settings_games:
					// A negative position clears the switch listener; otherwise the listener is
					// tied to that row's game.
					if (position < 0)
					{
						((Switch)v).setOnCheckedChangeListener(null);
					}
					else
					{
						((Switch)v).setOnCheckedChangeListener(new SwitchClickListener(position));
					}
					
					break;
			}
		}
	} 
	
	class SwitchClickListener implements CompoundButton.OnCheckedChangeListener
	{
		private final int mPosition;
		private final String mGameId;
		
        @SuppressWarnings("unchecked")
        SwitchClickListener(int position) 
        {
        	mPosition = position;
        		
	    	// getItem returns the row map from mMyGamesList at this position, and its id is kept
	    	// for later changes.
	    	Map<String , Object> map =  (Map<String, Object>) mGamesAdapter.getItem(mPosition);
	    	mGameId = (String)map.get(ITEM_GAME_ID);
        }

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// On means visible, so the id is removed from the hidden set. Off adds it. Each change
			// is written straight away.
			if(isChecked)
				 Settings.removeHiddenGameFromList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName(), mGameId);					
			else
				Settings.addHiddenGameToList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName(), mGameId);
		}
	} 
}
