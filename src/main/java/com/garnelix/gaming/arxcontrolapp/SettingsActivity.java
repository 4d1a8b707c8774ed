package com.garnelix.gaming.arxcontrolapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Hosts the settings screens. In two-pane layouts the list sits in fragment_container2 and the
 * detail in fragment_container. In single-pane layouts both share fragment_container.
 */
public class SettingsActivity extends FragmentActivity 
								implements 	OnDialogDoneListener, 
											Observer {
	private static final String TAG = SettingsActivity.class.getSimpleName();

	public static final int INDEX_LIST = -1;
	public static final int INDEX_CONNECTIONS = 0;
	public static final int INDEX_GAMES = 1;
	public static final int INDEX_APPLET = 2;	
	public static final int INDEX_POWERSAVER = 3;
	public static final int INDEX_APPLET_SELECTOR = 4;
		
	private ArxControlApp theApp;
	
	private boolean mTwoPane = false;
	private int mFragmentIndex = INDEX_LIST;
	
	// The settings list fragment, once displayed.
	// It is used to tell the list which item to have highlighted.
	private Fragment listFragment = null;
	/**
	 * This is static, so it is shared by every instance. While it is true, "Disconnected"
	 * notifications do not raise the connection-lost dialog.
	 */
	private static boolean mTransitioningToDifferentServer = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theApp = (ArxControlApp)getApplicationContext();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_main);
		View v = findViewById(R.id.fragment_container2);
	
		// The second container exists only in the two-pane layout, and its presence is what sets
		// mTwoPane.
		if (v != null) {
			// It means we are on a form factor that will show two fragments at 
			// once.
			mTwoPane = true;
			// Restore the last sub-menu selection. The left list will render it selected.
			mFragmentIndex = theApp.settingMainItemIndex; 
			// Create the first fragment, and we stuff it in the container2, 
			// while the other one waits for a selection in this list to be 
			// stuffed in container1.
			listFragment = SettingsListFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container2, listFragment, SettingsListFragment.TAG);
			ft.commitAllowingStateLoss();
		}
		
		// A saved index overrides the one restored from the app object, so rotation keeps the
		// screen that was showing.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("fragment_index")) {
					mFragmentIndex = savedInstanceState.getInt("fragment_index");
			}
		}

		// Keep the screen on unless the power saver is enabled
		if (Settings.getPowerSaverOn(this))
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
		// This is reset on every create, so a stale transition flag cannot suppress later
		// disconnect dialogs.
		mTransitioningToDifferentServer = false;
		switchFragment(mFragmentIndex);
	}
	
	/**
	 * Any index not listed here, including INDEX_LIST (-1), shows the settings list. The index is
	 * also stored on the app object so a new two-pane instance can restore it.
	 */
	public void switchFragment(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = null;
		String tag = null;
		switch (index) {
			case INDEX_CONNECTIONS: {
				f = SettingsConnectionFragment.newInstance();
				tag = SettingsConnectionFragment.TAG;
			}
			break;

			case INDEX_GAMES: {
				f = SettingsGamesFragment.newInstance();
				tag = SettingsGamesFragment.TAG;
			}
			break;

			case INDEX_APPLET: {
				f = SettingsAppletsFragment.newInstance();
				tag = SettingsAppletsFragment.TAG;
			}
			break;
			
			case INDEX_POWERSAVER: {
				f = SettingsPowerSaverFragment.newInstance();
				tag = SettingsPowerSaverFragment.TAG;
			}
			break;

			case INDEX_APPLET_SELECTOR: {
				f = SettingsAppletSelector.newInstance();
				tag = SettingsAppletSelector.TAG;
			}
			break;

			default: { // Default is to show the list
				f = SettingsListFragment.newInstance();
				tag = SettingsListFragment.TAG;
				this.listFragment = f;
			}
			break;
		}
		ft.replace(R.id.fragment_container, f, tag);
		ft.commitAllowingStateLoss();
		mFragmentIndex = index;
		ArxControlApp theApp = (ArxControlApp)getApplicationContext();
		theApp.settingMainItemIndex = index;
	}
	
	/**
	 * Overrides the device's "back" button so that, when not two-pane,
	 * it navigates back to the settings main list.
	 * 
	 * If we are two-pane or at the settings main list, then we fall back on the default behavior
	 */
	@Override
	public void onBackPressed() {
		// In two-pane mode the list is always visible, so back leaves the activity instead of
		// returning to the list.
		if (mTwoPane || mFragmentIndex == INDEX_LIST) {
			super.onBackPressed();
		} else {
			switchFragment(INDEX_LIST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    outState.putInt("fragment_index", mFragmentIndex);
	}

	@Override
	public void onResume() {
		// The observer is registered only while the activity is resumed, which matches the
		// deletion in onPause.
		theApp.lgsConnection.addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		theApp.lgsConnection.deleteObserver(this);
		super.onPause();
	}
	
	/**
	 * Refreshes the highlighted item of the settings list when the window gains or loses focus.
	 */	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ArxControlApp theApp = (ArxControlApp)getApplicationContext();
		// Highlighting applies only off normal-size screens. listFragment stays null until a list
		// has been shown.
		if (theApp.screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			if (listFragment != null) {
				((SettingsListFragment)listFragment).setHighlightIndex(theApp.settingMainItemIndex);
			}
		}
	}
	
	
	public void bringConnectionScreenUp() {
		theApp.lgsConnection.tearDownConnection();
		Intent i = new Intent(this, ConnectionActivity.class);
		startActivity(i);	
	}

	private void showConnectionLostDialog() {
		Resources res = getResources();
		MessageDialog dlg =  MessageDialog.newInstance(
											res.getString(R.string.title_connection_lost),
											res.getString(R.string.info_connection_lost),
											-1,
											R.string.ok,
											-1,
											null,
											0);
		dlg.show(getSupportFragmentManager().beginTransaction(), "connection_lost");
	}
	
	/**
	 * Observer method.
	 * 
	 * Notified from the LgsConnection object when the connection is lost.
	 * 
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Notifications may come from a background thread, so the UI work is posted to the UI
		// thread.
		if (observable == theApp.lgsConnection) {
			if (data != null) {
				if (data instanceof String) {
					if (data.equals("Disconnected")) {
						if (mTransitioningToDifferentServer == false) {
							runOnUiThread(new Runnable() {
								public void run() {
									theApp.setSelectedServer(null);
									showConnectionLostDialog();
								}
							});
						}
					}
				}
			}
		}
	}


	@Override
	public void onDialogDone(String tag, 
								boolean cancelled, 
								String input,
								int buttonPressCode) {
		// When the connect-to dialog is confirmed, the chosen name is saved before the connection
		// is torn down and the connection screen opens. When it is cancelled, the transition flag
		// is cleared again.
		if (tag.equals("dlg_tag_connect_to")) {
			if (cancelled == false)	{
				Settings.setLastServerName(this, input);	
				bringConnectionScreenUp();
			} else {
				SettingsConnectionFragment f = (SettingsConnectionFragment) 
									getSupportFragmentManager().
										findFragmentByTag(SettingsConnectionFragment.TAG);
				// This assumes the connection fragment is still attached under its tag.
				f.notifyCancelSelection();
				setTransitioningToNewServer(false);
			}							
		}
		if (tag.equals("connection_lost")) {
			bringConnectionScreenUp();
		}
	}

	public static void setTransitioningToNewServer(boolean b) {
		mTransitioningToDifferentServer = b;
	}
}
