/*
 * Shows a splash layout with a visible progress bar, then opens the activity held in the activity
 * field, which is XmobileActivity unless a subclass changes it. On the first launch a background
 * thread waits three seconds, then finishes this screen, records the splashscreenShown preference
 * and starts the next activity. On later launches the next activity starts at once.
 */
package com.renvirex.xmobile.platform1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

public class XmobileSplashscreenActivity extends Activity {
	
	protected Context context;
	protected ProgressBar progressBar;
	protected SharedPreferences sharedPrefs;
	protected Class<?> activity = XmobileActivity.class;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=  this;      
        setContentView(R.layout.splashscreen);        
        progressBar = (ProgressBar)findViewById(R.id.loadingProgress);
        progressBar.setVisibility(View.VISIBLE);        

        sharedPrefs  = PreferenceManager.getDefaultSharedPreferences(this);
        // After the first launch the main activity is started at once.
        if(sharedPrefs.getBoolean("splashscreenShown", false) == false){
        
            Thread timerThread = new Thread(){
                public void run(){
                    try{
                        int waited = 0;
                        int splashTime = 3000;
                        // Sleeps in 100 ms steps until 3000 ms have passed, which takes 30 steps.
                        while (waited < splashTime) {
                            sleep(100);
                            waited += 100;       
                        }    
                    } catch(InterruptedException e){
                    } finally{
                        // The finally block also runs after an interruption, so an interrupt only
                        // shortens the wait. The stored flag means the delay happens on the first
                        // launch only.
                        finish();
                        sharedPrefs.edit().putBoolean("splashscreenShown", true).apply();
                        Intent mainActivity = new Intent(context, activity);
                        startActivity(mainActivity);
                    } 
                }
            };
            timerThread.start();		
        
        } else{
            Intent mainActivity = new Intent(context, activity);
            startActivity(mainActivity);
            finish();
        }
    }
}
