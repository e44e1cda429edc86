/*
 * Screen listing the aliases held in the app's private key storage, with buttons to install a
 * certificate file and to clear the storage. If the application is not yet initialised, onCreate
 * hands off to the startup screen and finishes before any view is set up. Each start and each
 * install, rename, removal or clear reloads the list on a background task that reads
 * CertificateStore and fills the adapter on the UI thread. Back always leads to the options screen
 * and closes this one.
 */
package app.vpn.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.ViaListAdapter;
import com.cytalia.via.ViaListItem;
import com.cytalia.via.ViaOptionsActivity;
import com.cytalia.via.ViaStartupActivity;

import java.util.Collections;
import java.util.List;

public class CertStorageActivity extends BaseListActivity {
	
	private ViaListAdapter adapter;
	private Button clearAllButton;

	/**
	 * The callback gets a null alias when nothing was installed, and the list is reloaded only for
	 * a real install.
	 */
	private void startInstall() {
		CertInstaller.CertInstallFlow certInstaller = new CertInstaller.CertInstallFlow(this, new CertInstaller.CertInstallFlow.InstallationCallback() {
			
			@Override
			public void onInstallationDone(String alias) {
				if (alias != null)
					reloadAliases();
			}
		});
		certInstaller.pickCertFile();
	}

	private void openOptions() {
		startActivity(new Intent(this, ViaOptionsActivity.class));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finishing inside onCreate skips onStart, so reloadAliases never runs against the unset
		// adapter.
		if (!ViaApplication.getInstance().isInited()) {
			startActivity(new Intent(this, ViaStartupActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.via_cert_storage);

		findViewById(R.id.install_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startInstall();
					}
				});
		
		clearAllButton = (Button) findViewById(R.id.clear_all_button);
		clearAllButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				clearAll();
				
			}
		});

		// Created empty here and attached in LoadAliasesTask.onPostExecute, which also refills it.
		adapter = new ViaListAdapter(this);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start picks up storage changes made while the screen was hidden.
		reloadAliases();
	}

	private void reloadAliases() {

		// The thread pool executor lets the load run beside other AsyncTasks instead of waiting in
		// the serial queue.
		new LoadAliasesTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	private void clearAll() {

		ViaDialogs.showDialog(CertStorageActivity.this,
						R.string.certStorage_ClearAll_title,
						R.string.certStorage_ClearAll_msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button clears; any other choice leaves the
								// storage untouched.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									new ClearAllTask().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
								}
								
							}
						});
	}

	private void showAliasActions(String alias) {

		CertInstaller.showCertDetails(this, alias, new CertInstaller.CertActionListener() {
			
			@Override
			public void onRenamed(String newAlias) {
				reloadAliases();	
			}
			
			@Override
			public void onRemoved() {
				reloadAliases();	
			}
		});
	}
	
	@Override
	public void onBackPressed() {

		openOptions();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

		adapter.onListItemClick(l, v, position, id);
	}

	/**
	 * Reads and sorts aliases off the UI thread because the store lookups can block.
	 */
	private class LoadAliasesTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			CertificateStore certificateStore = CertificateStore.getInstance();
			List<String> aliases = null;
			try {
				aliases = certificateStore.listAliases();
			} catch (CertInstallException e) {
				Log.w("ArubaVia",
						"Cannot get aliases from private key storage", e);
			}
			// A failed read shows an empty list instead of leaving the previous entries.
			if (aliases == null) {
				aliases = Collections.emptyList();
			}
			Collections.sort(aliases);
			return aliases;
		}

		@Override
		protected void onPostExecute(List<String> aliases) {
			adapter.clear();
			for (String alias : aliases) {
				adapter.add(ViaListItem.ListItemType.BTN, alias)
						.setOnRowClickListener(new ViaListItem.OnRowClickListener() {
							@Override
							public void onRowClick(ViaListItem item) {
								showAliasActions(item.name);
							}
						});
			}
			setListAdapter(adapter);
			// Clear all is enabled only when the storage has at least one alias.
			clearAllButton.setEnabled(!aliases.isEmpty());
		}

	}
	
	/**
	 * Resets the key storage in the background and reloads the list whether or not the reset
	 * succeeded.
	 */
	private class ClearAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ViaKeyStore certStorage = CertificateStore.getInstance().getKeyHelper();
			try {
				certStorage.reset();
				Log.i("ArubaVia", "Private key storage cleared");
			} catch (CertInstallException e) {
				Log.w("ArubaVia", "Clearing private key storage failed", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			reloadAliases();
		}

	}

}
