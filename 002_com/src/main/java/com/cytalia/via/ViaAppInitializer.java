/*
 * Runs the application's initialize call on an AsyncTask background thread, producing no result.
 */
package com.cytalia.via;

import android.os.AsyncTask;

public class ViaAppInitializer extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		ViaApplication.getInstance().initialize();
		return null;
	}
}
