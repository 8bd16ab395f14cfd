/*
 * Shows the settings screen: a switch bound to the boolean preference com.miredor.autocheckfuncon
 * in the default shared preferences, and a button that deletes the saved game file 1.gamedata and
 * then greys itself and its label out.
 */
package com.miredor.kanjitsumex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {
    private Switch hintSwitch;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance(){
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        hintSwitch = view.findViewById(R.id.autoHintswitch);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Defaults to true and is written back at once, so the key exists from the first time the
        // screen opens.
        boolean isChecked = prefs.getBoolean("com.miredor.autocheckfuncon",true);

        hintSwitch.setChecked(isChecked);
        prefs.edit().putBoolean("com.miredor.autocheckfuncon",isChecked).apply();

        hintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                prefs.edit().putBoolean("com.miredor.autocheckfuncon",isChecked).apply();
            }
        });

        final TextView textView = view.findViewById(R.id.delete_doc_text);
        final Button button = (Button)view.findViewById(R.id.delete_doc);
        // Reacts to a touch event rather than a click; returning false leaves the event to the
        // button's own handling. After deleting the file, it disables the button and dims it and
        // its label to half opacity.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                FileUtils.deleteFile(getActivity(),"1.gamedata");

                button.setAlpha(0.5f);
                button.setEnabled(false);
                textView.setAlpha(0.5f);
                return false;
            }
        });

        return view;
    }
}
