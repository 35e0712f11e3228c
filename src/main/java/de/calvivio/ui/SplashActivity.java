/*
 * Shows a full-screen splash drawable and, after SPLASH_DELAY milliseconds, starts MainActivity
 * and finishes itself. One Handler holds the pending start. onStop and onDestroy remove it, and
 * onRestart posts a fresh one, so the delay starts over when the user comes back.
 */
package de.calvivio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import de.calvivio.R;

public class SplashActivity extends Activity
{
	/**
	 * 1500 ms, that is 1.5 seconds.
	 */
	public static final long SPLASH_DELAY = 1500;
	private Handler delayedStartHandler;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which is why this step comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View splashView = new View(this);
		splashView.setBackgroundResource(R.drawable.splash);
		
		setContentView(splashView);
		startPostDelayedRunnable();
		
	}
	
	private void startPostDelayedRunnable()
	{
		// Each call replaces the handler; onStop has already removed the earlier callback before
		// onRestart gets here.
		delayedStartHandler = new Handler();
		Runnable goToMainActivity = new Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return to it.
				SplashActivity.this.finish();
			}
		};
		delayedStartHandler.postDelayed(goToMainActivity, SPLASH_DELAY);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Leaving the splash, e.g. with Home, drops the pending start; onRestart posts it again.
		delayedStartHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		startPostDelayedRunnable();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		delayedStartHandler.removeCallbacksAndMessages(null);
		
	}
}
