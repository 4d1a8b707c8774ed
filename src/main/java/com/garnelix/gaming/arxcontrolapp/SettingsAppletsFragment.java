/*
 * Lists the applets that the current server connection reports, showing each with its icon, name
 * and a switch. Applets flagged as unsupported on the device's form factor are left out. Each row
 * is a map read by an ExtendedSimpleAdapter. Toggling a row's switch adds the applet id to, or
 * removes it from, the hidden-applet set that Settings keeps for the current server's display
 * name.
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

import com.garnelix.gaming.arxcontrolapp.lgsconnection.AppletData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsAppletsFragment extends Fragment {
	public static final String TAG = SettingsAppletsFragment.class.getSimpleName();
	
	private static final String ITEM_APPLET_NAME = 	"applet_name";
	private static final String ITEM_APPLET_PIC = 	"applet_pic";
	private static final String ITEM_APPLET_ID = 	"applet_id";
	private static final String ITEM_APPLET_SHOW = 	"applet_show";

	private ArxControlApp theApp;
	
	private ExtendedSimpleAdapter mAppletsAdapter;
	private List<Map<String,Object>> mAppletsList;
	
    public static SettingsAppletsFragment newInstance() {
		SettingsAppletsFragment f = new SettingsAppletsFragment();
		return f;
	}
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	theApp = (ArxControlApp) getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.fragment_settings_applets, container, false);
        
        initAppletsList(rootView);
        return rootView;
    }
    
    
    /**
     * Rebuilds the row list from scratch each time the view is created. Rows reflect the hidden
     * set as stored at that moment.
     */
    private void initAppletsList(View rootView) {
		mAppletsList = new ArrayList<Map<String,Object>>();
		Set<String> hiddenAppletsList = Settings.getHiddenAppletsList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName()); 
		
		AppletData[] ads = theApp.lgsConnection.lgsClient.getAppletList();
		
		for (AppletData ad : ads) {
			
			// An applet is kept unless it is flagged as unsupported on this form factor. On a
			// phone, an applet with the NOT_SUPPORT_PHONE bit set fails the first clause and is
			// skipped; on a tablet the same applet passes the first clause and is kept unless its
			// NOT_SUPPORT_TABLET bit is also set.
			if ((((ad.flags & LgsConnection.GPA_FLAGS_NOT_SUPPORT_PHONE) == 0) || 
					(theApp.isPhoneSize == false))
				&&
				(((ad.flags & LgsConnection.GPA_FLAGS_NOT_SUPPORT_TABLET) == 0) || 
						(theApp.isPhoneSize == true))) {
				HashMap<String,Object> item = new HashMap<String,Object>();
				// The icon bytes are looked up by the string form of the applet's icon field and
				// decoded into a Bitmap for the row.
				byte[] iconData = theApp.lgsConnection.lgsClient.getFileFromSha(new String(ad.icon));
				item.put(ITEM_APPLET_ID, ad.id);
				item.put(ITEM_APPLET_PIC, BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
				item.put(ITEM_APPLET_NAME, Utils.convTitle(ad.name));
				item.put(ITEM_APPLET_SHOW, !hiddenAppletsList.contains(ad.id)); // Notice that the switch is ON if it is NOT in the list 
				mAppletsList.add(item);
			}
		}
		
		ListView listview = (ListView)rootView.findViewById(R.id.lvAppletsList);

		// The three keys are bound in order to the picture, name and switch views.
		// ItemClickHandler lets the adapter attach per-row switch listeners.
		mAppletsAdapter = new ExtendedSimpleAdapter(
										getActivity(),
										mAppletsList,
										R.layout.setting_applets_item_view,
										new String[] {ITEM_APPLET_PIC, ITEM_APPLET_NAME, ITEM_APPLET_SHOW},
										new int[] {R.id.settings_applet_pic, R.id.settings_applet_name, R.id.sw_settings_applet},
										new ItemClickHandler());
		
		listview.setAdapter(mAppletsAdapter);
    }

    
	/**
	 * With a negative position, the switch's listener is removed, so setting its checked state
	 * writes nothing. Otherwise a listener tied to that row is attached.
	 */
	class ItemClickHandler implements ItemInListViewClickHandler {
		@Override
		public void setListener(View v, int id, int position) {
			switch (id) {
				case R.id.sw_settings_applet: {
					if (position < 0) {
						((Switch) v).setOnCheckedChangeListener(null);
					} else {
						((Switch) v).setOnCheckedChangeListener(new SwitchClickListener(position));
					}
					break;
				}
			}
		}	
	}
	
	
	class SwitchClickListener implements CompoundButton.OnCheckedChangeListener {
		private final int mPosition;
		private final String mAppletId;
		
		/**
		 * Resolves the applet id from the adapter once, when the listener is created. Later
		 * toggles use that id.
		 */
		SwitchClickListener(int position) {
			mPosition = position;
			mAppletId = (String) ((Map<String,Object>)mAppletsAdapter.getItem(mPosition)).get(ITEM_APPLET_ID);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Checked means shown, so the id leaves the hidden set; unchecked adds it. The server
			// name is read again at toggle time.
			if (isChecked) {
				Settings.removeHiddenAppletFromList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName(), mAppletId);
			} else {
				Settings.addHiddenAppletToList(getActivity(), theApp.lgsConnection.getCurrentServerDisplayName(), mAppletId);
			}
		}
	}

	/**
	 * Only defers to the base class. The fragment registers nothing that would need releasing
	 * here.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
