/*
 * Shows one row with the power-saver description and a switch, which starts from the stored
 * setting and writes back every change. The adapter and list are built locally when the view is
 * created, and the fragment keeps no state of its own.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsPowerSaverFragment extends Fragment
{
	public static final String TAG = SettingsPowerSaverFragment.class.getSimpleName();
	
	private static final String ITEM_PWOPTION_ON = "pwoption_status_on";
	private static final String ITEM_PWOPTION_DESC = "pwoption_description";
	
	  public static SettingsPowerSaverFragment newInstance() {
	        SettingsPowerSaverFragment f = new SettingsPowerSaverFragment();
	        return f;
	    }	
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_settings_power_options, container, false);

		List<Map<String, Object>> powerOptionsList = new ArrayList<Map<String, Object>>();
		
		HashMap<String, Object> item = new HashMap<String, Object>();
		
		item.put(ITEM_PWOPTION_DESC, getResources().getString(R.string.settings_power_saver_description));
		// The switch's starting state is read from Settings each time the view is created.
		item.put(ITEM_PWOPTION_ON, Settings.getPowerSaverOn(rootView.getContext()));
		
		powerOptionsList.add(item);
		
		ListView listview = (ListView) rootView.findViewById(R.id.lvSettingsMainList);
		
		ExtendedSimpleAdapter pwOptionsAdapter = new ExtendedSimpleAdapter(getActivity(), 
				powerOptionsList, 
				R.layout.setting_poweroptions_item_view, 
	    new String[] { ITEM_PWOPTION_DESC, ITEM_PWOPTION_ON }, 
	    new int[] { R.id.settings_pwoptions_description,R.id.sw_settings_power_saver, },
	    new ItemClickHandler()
		);
		
		listview.setAdapter(pwOptionsAdapter);
		
		return rootView;
 	}

	
	class ItemClickHandler implements ItemInListViewClickHandler
	{
		@Override
		public void setListener(View v, int id, int position) 
		{
			switch (id)
			{
				case R.id.sw_settings_power_saver:
					// A negative position removes the listener; otherwise a listener is attached.
					// It needs no position because there is only one setting.
					if (position < 0)
					{
						((Switch)v).setOnCheckedChangeListener(null);
					}
					else
					{
						((Switch)v).setOnCheckedChangeListener(new SwitchClickListener());
					}
					
					break;
			}
		}
	} 
	
	class SwitchClickListener implements CompoundButton.OnCheckedChangeListener
	{
        @Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Writes isChecked straight to Settings, so the stored value always follows the last
			// change.
			if(isChecked)
				 Settings.setPowerSaverOn(getActivity(), true); 					
			else
				Settings.setPowerSaverOn(getActivity(), false); 			
		}
	} 
}
