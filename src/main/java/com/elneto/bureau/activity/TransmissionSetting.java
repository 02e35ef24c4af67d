/*
 * Lets the user switch Wi-Fi-only uploading on or off. The checkbox listener writes each change to
 * the application object and to a private preferences file, keyed by the current user's uid. The
 * checkbox then starts from the value stored for that uid.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.R;

public class TransmissionSetting extends BaseActivity{
    
     private CheckBox wifeBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission_setting);
        wifeBtn=(CheckBox) findViewById(R.id.wife_btn);
        
        // The listener is attached before the stored value is restored, so restoring a true value
        // fires it once and writes the same value back to both places.
        wifeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getApp().setWifiUpload(isChecked);
				getApp().getSharedPreferences(GroupApplication.WIFI_UPLOAD, Context.MODE_PRIVATE).edit().putBoolean(getApp().getUid(), isChecked).commit();
				
			}
        	
        });
        
        wifeBtn.setChecked(getApp().getWifiUpload(getApp().getUid()));
        
    }
    
    public void back (View v){
        finish();
    }
}
