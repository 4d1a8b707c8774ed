/*
 * Shows the discovered servers as a single-choice list, where each row has a name, a latency icon
 * and a checkbox marking the currently selected server. Tapping a row or changing its checkbox
 * opens a connect dialog. While resumed, the fragment observes the app's discovery object, and
 * each String notification rebuilds the list on the UI thread. updateServerList refills
 * mServiceList in place, and the adapter shares that list, so notifyDataSetChanged is enough to
 * redraw it. mServerIndex remembers the selected row so notifyCancelSelection can put the check
 * back.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SettingsConnectionFragment extends Fragment implements Observer
{

	public static final String TAG = SettingsConnectionFragment.class.getSimpleName();
	private static final String ITEM_SERVER_NAME = "server_name";
	private static final String ITEM_SERVER_LATENCY = "server_latency";
	private static final String ITEM_SERVER_SELECTED = "server_selected";
	
	private ArxControlApp theApp;
	private ArrayList<Map <String, Object>> mServiceList;
	private ExtendedSimpleAdapter mServiceAdapter;
	/**
	 * Row of the selected server in mServiceList, or -1 when no row's name matches the selected
	 * server's name.
	 */
	private int mServerIndex;
	/**
	 * Cleared at the end of every rebuild that finds a server set. onAttach rebuilds only while
	 * this is set.
	 */
	private boolean mPendingChanges = false;

	public static SettingsConnectionFragment newInstance() 
	{
		SettingsConnectionFragment f = new SettingsConnectionFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		theApp = ((ArxControlApp)getActivity().getApplicationContext());

		View rootView = inflater.inflate(R.layout.fragment_settings_connections, container, false);
		initServerList(rootView);
		
	    return rootView;
	}

    private void initServerList(View rootView) 
    {
        ListView lv = (ListView) rootView.findViewById(R.id.lvSettingsMainList);
    	
        // Create the list of server latency data
    	mServiceList = new ArrayList<Map<String, Object>> ();
    	// Keys bind to views in order: name to the text view, latency drawable id to the image
    	// view, selected Boolean to the checkbox. ItemClickHandler lets the adapter attach per-row
    	// listeners.
    	mServiceAdapter = new ExtendedSimpleAdapter(getActivity(), mServiceList, R.layout.setting_server_list_item_view,
                                new String[] {ITEM_SERVER_NAME, ITEM_SERVER_LATENCY, ITEM_SERVER_SELECTED},
                                new int[] {R.id.tv_server_name, R.id.iv_server_latency, R.id.cb_selected},
                                new ItemClickHandler());
    	lv.setAdapter(mServiceAdapter);
    
        lv.setClickable(true);
    	lv.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() 
        {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) 
                {
                	// The adapter is built on mServiceList itself, so the click position indexes
                	// it directly.
                	String clickedService = (String) mServiceList.get(position).get(ITEM_SERVER_NAME);
                	showConnectionDialog(clickedService);
                }
        });
    }

    
    /**
     * Update the current server list.
     */
	private void updateServerList()
	{
		mServiceList.clear();
		// Retrieve the list of servers
		HashSet <DanteServer> serverList = theApp.getServiceSet();
		String serverName = theApp.getSelectedServer().getName(); 

		// Display the new list
		if (serverList != null)
		{
			// Reset before the scan so the index of a server that has disappeared is not kept.
			mServerIndex = -1;
			int i = 0;
			// HashSet order is unspecified, so rows can reorder between rebuilds. mServerIndex is
			// taken in the same pass, so it matches the order displayed.
			for(DanteServer server : serverList) 
			{
			   HashMap<String, Object> map = new  HashMap<String, Object> ();

			   map.put(ITEM_SERVER_NAME, server.getName());
			   
			   // Any latency state other than perfect, good or medium gets the low icon.
			   switch (server.getLatencyState()) 
			   {
			   		case DANTE_LATENCY_PERFECT:
			   			map.put(ITEM_SERVER_LATENCY, R.drawable.latency_perfect);
			   			break;
			   		case DANTE_LATENCY_GOOD:
			   			map.put(ITEM_SERVER_LATENCY, R.drawable.latency_good);
			   			break;
			   		case DANTE_LATENCY_MEDIUM:
			   			map.put(ITEM_SERVER_LATENCY, R.drawable.latency_medium);
			   			break;
			   		default:
			   			map.put(ITEM_SERVER_LATENCY, R.drawable.latency_low);
			   			break;
			   }

			   // With selected server "A" and servers A and B, A's row stores true, B's stores
			   // false, and mServerIndex becomes A's position.
			   map.put(ITEM_SERVER_SELECTED, server.getName().equals(serverName));
			   
			   mServiceList.add(map);
			   
			   if (serverName.equals(server.getName()))
			   {
				   mServerIndex = i;
			   }

			   ++i;
			}

	        mServiceAdapter.notifyDataSetChanged();
		   
	        ListView lv = (ListView) getView().findViewById(R.id.lvSettingsMainList);
	        lv.setItemChecked(mServerIndex, true);
	        
	        mPendingChanges = false;
  	   }
	}
	
	/**
	 * Re-checks the row at mServerIndex, moving the single-choice check back to the server chosen
	 * at the last rebuild.
	 */
	public void notifyCancelSelection()
	{
		// Cancel the selection and force it to remain the original selection
  		ListView lv = (ListView) getView().findViewById(R.id.lvSettingsMainList);
  	    
  	    lv.setItemChecked(mServerIndex, true);  	    	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The list is filled here only when the connection has a client. Otherwise it stays as it
		// was until a discovery notification arrives.
		if(theApp.lgsConnection.lgsClient != null)
			updateServerList();

		// Registered on resume and removed in onPause, so update is received only while the
		// fragment is resumed.
		theApp.danteDiscoverer.addObserver(this);
	}
		
	@Override
	public void onPause()
	{
		super.onPause();

		theApp.danteDiscoverer.deleteObserver(this);
	}
	
	@Override
	public void onAttach(final Activity activity)
	{
		if (mPendingChanges)
		{
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					updateServerList();
		        }
			});
		}

		super.onAttach(activity);
	}

	private void showConnectionDialog(String connectTo)
	{
		Resources res = getResources();
		// The server name is both embedded in the message text and passed separately to the
		// dialog.
		MessageDialog dlg = MessageDialog.newInstance(res.getString(R.string.title_connect_to),
				res.getString(R.string.connect_dlg_msg) + " " + connectTo + "?",
				-1,
				R.string.connect_dlg_answer1, R.string.connect_dlg_answer2, connectTo, 0);
	
		// The flag is set before the dialog is shown, whichever answer is later given.
		SettingsActivity.setTransitioningToNewServer(true);
		dlg.show(getActivity().getSupportFragmentManager().beginTransaction(), "dlg_tag_connect_to");			
	}
	
	/**
	 * Implement {@link java.util.Observer} interface 
	 * 
	 * Callback function to handle message sent from observed object.
	 * If the object is the Dante Discoverer and the data is a String,
	 * then post back to the UI thread to update the list
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		// Only String payloads from the discovery object cause a rebuild; other observables and
		// payload types are ignored. The rebuild is posted because the notification may arrive on
		// the notifying thread.
		if (observable == theApp.danteDiscoverer		// sourced from Dante service
				&& data != null && data instanceof String)
		{
			
			getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					updateServerList();
		        }
			});
		}
	}
	
	/**
	 * The adapter calls setListener for each bound view. A negative position removes the checkbox
	 * listener, and any other position installs one bound to that row.
	 */
	private class ItemClickHandler implements ItemInListViewClickHandler
	{
		ItemClickHandler()
		{
		}
		
		@Override
		public void setListener(View v, int resourceId, int position) 
		{
			switch (resourceId)
			{
				case R.id.cb_selected:
					if (position < 0)
					{
						((CheckBox)v).setOnCheckedChangeListener(null);
					}
					else
					{
						((CheckBox)v).setOnCheckedChangeListener(new CheckBoxClickListener(position));
					}
					
					break;
			}		
		}
	}
	
	private class CheckBoxClickListener implements CompoundButton.OnCheckedChangeListener 
	{
		private final int mPosition;
		private final String mServerName;
		/**
		 * Snapshot of the row's selected flag at bind time, so it reflects the last rebuild rather
		 * than the checkbox's current state.
		 */
		private final Boolean mSelected;
		
        @SuppressWarnings("unchecked")
        CheckBoxClickListener(int position) 
        {
        	mPosition = position;
        	Map<String , Object>map =  (Map<String, Object>) mServiceAdapter.getItem(mPosition);

        	mServerName = (String)map.get(ITEM_SERVER_NAME);        	
        	mSelected = (Boolean)map.get(ITEM_SERVER_SELECTED);        	
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
        	// Unchecking the selected server's row is undone immediately, but the connect dialog
        	// is still shown on every change.
        	if (mSelected && !isChecked)
        	{
        		buttonView.setChecked(true);
        	}

        	showConnectionDialog(mServerName);
        }
      } 
}
