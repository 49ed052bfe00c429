/*
 * Runs one shared location fix across several providers and gives the result to every waiting
 * listener. doPositioning queues a listener and, if no run is active, starts a thread with its own
 * Looper that starts the providers and a timeout timer. The run ends in onComplete, reached when
 * every provider reports done or when the timer fires. onComplete picks the best successful
 * result, fills the public fields, notifies and clears the listeners, and stops the providers and
 * the looper. Removing the last listener ends the run early.
 */
package com.torlaren.minhang.yuan.util;

import android.os.Looper;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.util.location.BaiduLocationProvider;
import com.torlaren.minhang.yuan.util.location.Geocoder;
import com.torlaren.minhang.yuan.util.location.GoogleLocationProvider;
import com.torlaren.minhang.yuan.util.location.LocationProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppLocationManager implements LocationProvider.JobDoneListener {
	private static final String TAG = AppLocationManager.class.getSimpleName();
	/**
	 * 30000 ms is 30 seconds before onComplete is forced with whatever results exist.
	 */
	private static final long LOCATOR_TIMEOUT = 30000;
	private static AppLocationManager instance = new AppLocationManager();
	private List<PositioningResultListener> listeners;
	private List<LocationProvider> providers;
	/**
	 * Reset to 0 at the start of each run and compared with providers.size() in onDone.
	 */
	private int doneCount;
	public Float latitude;
	public Float longitude;
	public String place;
	private boolean locationing;
	private Timer timer;
	private Looper locatorLooper;

	public interface PositioningResultListener {
		public void onComplete(Float lat, Float lon, String place);
	}

	public AppLocationManager() {
		this.locationing = false;
		this.listeners = new LinkedList<PositioningResultListener>();
		this.providers = new ArrayList<LocationProvider>();
		// Baidu is always tried; Google is added only if HztApp.isGoogleServiceOnline is true when
		// the instance is built.
		providers.add(BaiduLocationProvider.getInstance());
		if (HztApp.isGoogleServiceOnline)
			providers.add(GoogleLocationProvider.getInstance());

		for (LocationProvider provider : providers) {
			provider.setJobDoneListener(this);
		}
	}

	public static final AppLocationManager getInstance() {
		return instance;
	}

	public void startProviders() {
		for (LocationProvider provider : providers) {
			provider.start();
		}
	}

	public void stopProviders() {
		for (LocationProvider provider : providers) {
			provider.stop();
		}
	}

	public void doPositioning(PositioningResultListener listener) {
		if (listener != null) {
			synchronized (this) {
				listeners.add(listener);
				// A caller arriving during a run only joins the listener list and receives that
				// run's result.
				if (!locationing) {
					execute();
					locationing = true;
				}
			}
		}
	}

	public void cancelPositioning(PositioningResultListener listener) {
		LogUtils.d(TAG, "cancelPositioning");
		if (listener != null) {
			synchronized (this) {
				listeners.remove(listener);
				// Teardown happens only when the last listener leaves; while others remain, the
				// run continues.
				if (listeners.size() == 0) {
					if (this.timer != null) {
						this.timer.cancel();
					}
					this.stopProviders();
					if (locatorLooper != null) {
						locatorLooper.quit();
						locatorLooper = null;
					}
					locationing = false;
				}
			}
		}
	}

	private void onComplete() {
		LogUtils.d(TAG, "AppLocationManager::onComplete");
		synchronized (this) {
			if (this.timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		LocationProvider.LocationResult result = null;
		// Starting at 1 with <= means providers with priority below 1 are never picked and ties go
		// to the later provider; with priorities 2 and 2, the second wins.
		int sucPriority = 1;
		String candidateProvider = null;
		// pick the successful result with the highest provider priority
		for (LocationProvider p : providers) {
			LocationProvider.LocationResult candidate = p.getResult();

			if (candidate != null && candidate.success && sucPriority <= p.getPriority()) {
				sucPriority = p.getPriority();
				result = candidate;
				candidateProvider = p.getProviderName();
			}
		}

		// If Google is believed online yet another provider won while Google's network provider
		// was available, Google is marked offline in memory and in preferences, with the current
		// time.
		if (candidateProvider != null && HztApp.isGoogleServiceOnline) {
			GoogleLocationProvider gProvider = GoogleLocationProvider.getInstance();
			if (!candidateProvider.equals(gProvider.getProviderName())) {
				if (gProvider.networkProviderAvailable) {
					LogUtils.d(TAG, "Google service is not available");
					HztApp.isGoogleServiceOnline = false;
					HztApp.preferences.edit()
									  .putBoolean("com.torlaren.minhang.google_service", false)
									  .putLong("com.torlaren.minhang.google_service.time", Calendar.getInstance().getTimeInMillis())
									  .commit();
				}
			}
		}

		if (result == null) {
			latitude = null;
			longitude = null;
			place = null;
		} else {
			latitude = result.latitude;
			longitude = result.longitude;
			if (result.address != null && result.address.length() > 0) {
				place = result.address;
			} else {
				// Falls back to reverse geocoding when the winning result carries no address.
				place = this.decodeAddress(latitude, longitude);
			}
		}

		LogUtils.d(TAG, "lat: " + latitude + " lon: " + longitude + " place: " + place);

		synchronized (this) {
			// Each queued listener gets the same values, then the list is emptied so the next
			// doPositioning starts a fresh run.
			for (PositioningResultListener l : listeners) {
				l.onComplete(latitude, longitude, place);
			}
			listeners.clear();
			this.stopProviders();
			if (locatorLooper != null) {
				locatorLooper.quit();
				locatorLooper = null;
			}
			locationing = false;
		}
	}

	private void execute() {
		Thread locator = new Thread() {
			@Override
			public void run() {
				// Looper.prepare gives this thread a message queue; loop() blocks until onComplete
				// or cancelPositioning calls quit().
				Looper.prepare();
				doneCount = 0;
				synchronized (AppLocationManager.this) {
					locatorLooper = Looper.myLooper();
					startProviders();

					timer = new Timer();
					timer.schedule(
							new TimerTask() {
								@Override
								public void run() {
									LogUtils.e(TAG, "Execute positioning timeout!");
									onComplete();
								}
							}, LOCATOR_TIMEOUT
					);
				}
				Looper.loop();
			}
		};
		locator.start();
	}

	private String decodeAddress(Float latitude, Float longitude) {
		return Geocoder.getAddress(latitude, longitude);
	}

	@Override
	public void onDone(LocationProvider provider) {
		LogUtils.d(TAG, "onDone " + provider.getProviderName());
		doneCount++;
		if (doneCount == providers.size()) {
			onComplete();
		}
	}

}
