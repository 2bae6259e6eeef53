/*
 * Lets the user choose how long sent secure messages last before they expire. The radio group's
 * buttons map to ExpireTime values. onCreate marks the window secure on Honeycomb and later, fills
 * a custom action bar with the title and a close icon, and checks the button that matches
 * MmsApp.getExpireTime. Each change of the checked button writes the matching ExpireTime name to
 * default shared preferences under "SentSecureMessageExpireTimePreference" and then refreshes the
 * OK button. OK, the close icon and the back key only finish the activity, because the choice has
 * already been saved.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;

public class ChangeSecureMessageSettingsActivity extends Activity {

    /**
     * OK stays enabled only while some button in the group is checked, since
     * getCheckedRadioButtonId returns View.NO_ID when none is.
     */
    private void checkEnableOkButton() {

    	final RadioGroup radioGroup = (RadioGroup) findViewById(ViewIds.radioGroupExpireTime);
        final Button okButton = (Button) findViewById(ViewIds.okButton);
    	okButton.setEnabled(radioGroup.getCheckedRadioButtonId()!=View.NO_ID);
    }

    private void onClose() {
    	finish();
    }

    private void onOk() {
    	finish();
    }

    /**
     * Maps the checked id to an ExpireTime name. Any id other than the four listed, including
     * View.NO_ID, stores None. For example, checking the one-hour button stores "OneHour". apply()
     * commits the edit to memory at once and writes it to disk in the background.
     */
    final void onRadioGroupExpireTimeChanged() {
    	final RadioGroup radioGroup = (RadioGroup) findViewById(ViewIds.radioGroupExpireTime);
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);    	
    	final SharedPreferences.Editor editor = prefs.edit();
    	if (radioGroup.getCheckedRadioButtonId()==ViewIds.radioButtonFiveMinutes) {
    		editor.putString("SentSecureMessageExpireTimePreference", ExpireTime.FiveMinutes.name());
    	} else if (radioGroup.getCheckedRadioButtonId()==ViewIds.radioButtonOneHour) {
    		editor.putString("SentSecureMessageExpireTimePreference", ExpireTime.OneHour.name());
    	} else if (radioGroup.getCheckedRadioButtonId()==ViewIds.radioButtonOneDay) {
    		editor.putString("SentSecureMessageExpireTimePreference", ExpireTime.OneDay.name());
    	} else if (radioGroup.getCheckedRadioButtonId()==ViewIds.radioButtonOneWeek) {
    		editor.putString("SentSecureMessageExpireTimePreference", ExpireTime.OneWeek.name());
    	} else {
    		editor.putString("SentSecureMessageExpireTimePreference", ExpireTime.None.name());
    	}
    	editor.apply();
    	checkEnableOkButton();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Assumes the theme provides an action bar. With only DISPLAY_SHOW_CUSTOM set, the default
        // title is hidden, so the activity title is copied into the custom view.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(LayoutIds.actionBarCustom);

        final View view = actionBar.getCustomView();
        final TextView tv = (TextView) view.findViewById(ViewIds.actionBarTitle);
        tv.setText(getTitle());


        setContentView(LayoutIds.changeSecureMessageSettings);
        final RadioGroup radioGroup = (RadioGroup) findViewById(ViewIds.radioGroupExpireTime);
        final RadioButton radioButtonFiveMinutes = (RadioButton) findViewById(ViewIds.radioButtonFiveMinutes);
        final RadioButton radioButtonOneHour = (RadioButton) findViewById(ViewIds.radioButtonOneHour);
        final RadioButton radioButtonOneDay = (RadioButton) findViewById(ViewIds.radioButtonOneDay);
    	final RadioButton radioButtonOneWeek = (RadioButton) findViewById(ViewIds.radioButtonOneWeek);
    	final RadioButton radioButtonNone = (RadioButton) findViewById(ViewIds.radioButtonNone);
    	final Button ok = (Button) findViewById(ViewIds.okButton);

    	// The saved choice is restored before the change listener is attached at the line below,
    	// so restoring it writes nothing back. If the stored value matches none of the five
    	// buttons, the group is left with nothing checked.
    	radioGroup.clearCheck();
    	final ExpireTime expireTime = MmsApp.getExpireTime(this);
    	final boolean isFiveMinutes = expireTime==ExpireTime.FiveMinutes;
    	final boolean isOneHour = expireTime==ExpireTime.OneHour;
    	final boolean isOneDay = expireTime==ExpireTime.OneDay;
    	final boolean isOneWeek = expireTime==ExpireTime.OneWeek;
    	final boolean isNone = expireTime==ExpireTime.None;
    	radioButtonFiveMinutes.setChecked(isFiveMinutes);
    	radioButtonOneHour.setChecked(isOneHour);
    	radioButtonOneDay.setChecked(isOneDay);
    	radioButtonOneWeek.setChecked(isOneWeek);
    	radioButtonNone.setChecked(isNone);
    	
    	// When nothing is checked after restoring, this leaves OK disabled until the user picks a
    	// button.
    	checkEnableOkButton();
    	radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				onRadioGroupExpireTimeChanged();
			}
		});

    	
    	// Only finishes, because each selection was already written by
    	// onRadioGroupExpireTimeChanged.
    	ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

        final ImageView closeIconImageView = (ImageView) view.findViewById(ViewIds.actionBarCloseIcon);
        closeIconImageView.setImageResource(DrawableIds.closeIcon);
        // Shows the close area of the custom action bar view and makes it close the activity in
        // the same way as OK.
        final LinearLayout closeIcon = (LinearLayout) view.findViewById(ViewIds.actionBarCloseLayout);
        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View v) {
				ChangeSecureMessageSettingsActivity.this.finish();
			}
		});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Camera and call keys are consumed and do nothing, and back finishes the activity. Every
        // other key returns false without calling super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_BACK:
            	finish();
            	return true;
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches that no view handles are reported as unhandled.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
