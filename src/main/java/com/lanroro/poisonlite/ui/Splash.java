/*
 * Shows the splash layout while a background thread opens the database through DH, then after a
 * 400 ms pause starts PoisonList and closes the splash. If opening throws IOException, the error
 * is logged and DH.deleteDB is called instead.
 */
package com.lanroro.poisonlite.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.lanroro.poisonlite.R;
import com.lanroro.poisonlite.db.DH;

import java.io.IOException;

public class Splash extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		//Raise the UI thread priority while the DB loads
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		Thread load = new Thread(new Runnable(){
			
			public void run() {
				try {
					// Runs off the UI thread, so an IOException from getDB reaches the catch
					// below.
					DH.getDB(Splash.this).isOpen();
					SystemClock.sleep(400);
					Intent mainIntent = new Intent(Splash.this, PoisonList.class);
					Splash.this.startActivity(mainIntent);
					// Finishing keeps Back from returning to the splash.
					Splash.this.finish();
				} catch (IOException e) {
					// On failure no navigation happens, so the splash screen stays shown.
					Log.e("Drugs", "Error while unpacking DB", e);
					DH.deleteDB(Splash.this);
				}
			}
		});
		
		//Load the DB on a low-priority background thread
		load.setPriority(Thread.MIN_PRIORITY);
		load.start();
	}

}
