package com.cyletra.via;

import android.os.AsyncTask;

/**
 * Runs ViaApplication.initialize off the calling thread through AsyncTask; the result is always
 * null.
 */
public class ViaAppInitializer extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... arg0) {
		ViaApplication.getInstance().initialize();
		return null;
	}

}
