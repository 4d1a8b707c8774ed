/*
 * A settings screen with one switch bound to the applet-selector preference. The view is built
 * showing the stored state, and each toggle is written to preferences straight away through
 * Settings.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsAppletSelector extends Fragment implements CompoundButton.OnCheckedChangeListener {
	public static final String TAG = SettingsAppletSelector.class.getSimpleName();
	
	private Switch switcher;
	private TextView text;
	
    public static Fragment newInstance() {
    	SettingsAppletSelector f = new SettingsAppletSelector();
		return f;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View v  = inflater.inflate(R.layout.fragment_settings_applet_selector, container, false);

    	text = (TextView) v.findViewById(R.id.settings_pwoptions_description);
    	switcher = (Switch)v.findViewById(R.id.sw_settings_power_saver);
    	// The listener is attached before setChecked. If the stored value is true, restoring it
    	// fires onCheckedChanged, which writes the same value back.
    	switcher.setOnCheckedChangeListener(this);
    	switcher.setChecked(Settings.getAppletSelectorState(getActivity()));
    	text.setText(getResources().getString(R.string.settings_applet_selector_top_text));  	
    	
    	return v;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Commits synchronously on every toggle, so there is nothing left to save when the
		// fragment goes away.
		Settings.setAppletSelectorState(getActivity(), isChecked);
	}
}
