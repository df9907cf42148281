/*
 * Launcher step that decides whether to open the player screen. If a base activity instance
 * already exists it only closes itself; during a phone call it shows a toast and finishes;
 * otherwise it starts MainActivity and finishes at once.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.sound.SoundManager;
import com.bellavia.mtv.app.core.util.Trace;

public class StartActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		Trace.i("onCreate savedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		if(MtvBaseActivity.isBaseInstance())
        {
            Trace.i("onCreate MtvBaseActivity.isBaseInstance() == true");
            finish();
            return;
        }
		
		if(SoundManager.isCalling(this))
		{
			finishApp(R.string.calling_when_starting, 0);
		}
		else
		{
		    Intent intent = new Intent();
		    intent.setClass(this, MainActivity.class);
		    startActivityForResult(intent, 0);
		    
			finish();
		}
	}
	
	protected void finishApp(int stringID, int delay)
	{
		Toast.makeText(getApplicationContext(), stringID, Toast.LENGTH_LONG).show();
		Trace.w("finishApp. " + getResources().getString(stringID));
		// The Handler binds to the thread running onCreate, so even with delay 0 the runnable runs
		// only after onCreate returns; finishActivity(0) also closes any activity this one started
		// with request code 0.
		Handler finishHandler = new Handler();
		finishHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				StartActivity.this.finish();
				StartActivity.this.finishActivity(0);
			}
		}, delay);
	}
}
