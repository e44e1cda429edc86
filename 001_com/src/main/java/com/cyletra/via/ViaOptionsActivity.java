package com.cyletra.via;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cert.CertStorageActivity;
import cert.PrivateKeyStore;

import com.cyletra.via.vpn.ViaVpnConnectionControl;

public class ViaOptionsActivity extends ViaVpnConnectionControl {

    /**
     * onCreate turns the intent extra into a constant with valueOf, so the extra must match a name
     * here exactly or an IllegalArgumentException is thrown.
     */
    public static enum OptionsMenu {
        MAIN, ABOUT, DIAGNOSTICS, LOG_SETTINGS
    }

    private TextView mCopyrightTv;

    private Button mSendLogsBtn;

    private ViaListAdapter mViaListAdapter;

    /**
     * Set by showOptionsMenu and read by onBackPressed to decide where Back goes.
     */
    private OptionsMenu mMenu;

    private void returnToViaArubaActivity() {
        Intent intent = new Intent(this, ViaArubaActivity.class);
        startActivity(intent);

        this.finish();
    }

    private void showOptionsAbout() {
        mViaListAdapter.add(R.string.via_options_list_Version, ViaApplication.getInstance().getAppVersionName());
        mViaListAdapter.add(R.string.via_options_list_CurrentStatus, ViaApplication.getInstance().getAppCurrentStatus());

        mCopyrightTv.setVisibility(View.VISIBLE);
    }

    /**
     * One row opens the connectivity test, which finishes this activity; the send-logs button is
     * shown until Back hides it.
     */
    private void showOptionsDiagnostics() {
        mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_ConnectivityTest).setOnRowClickListener(
                new ViaListItem.OnRowClickListener() {
                    @Override
                    public void onRowClick(ViaListItem dataItem) {
                        startViaConnectivityTestActivity();
                    }
                });

        mSendLogsBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one checkable row per LoggingLevel constant, linked to that level and checked when it
     * equals the stored level. A click saves the linked level to preferences and shared state,
     * then rechecks every row by comparing its link to that level. Because each row links a
     * different constant, exactly one row stays checked.
     */
    private void showOptionsLogSettings() {
        LoggingLevel loggingLevel = ViaApplication.getInstance().getViaData().logLevel;

        for (LoggingLevel level : LoggingLevel.values()) {
            mViaListAdapter.add(ViaListItem.ListItemType.CHECKABLE, level.getStringRid())
                    .setChecked(level == loggingLevel)
                    .setLink(level)
                    .setOnRowClickListener(new ViaListItem.OnRowClickListener() {
                        @Override
                        public void onRowClick(ViaListItem dataItem) {
                            LoggingLevel loggingLevel = (LoggingLevel) dataItem.link;

                            new ViaPreferences(ViaOptionsActivity.this).setLoggingLevel(loggingLevel);
                            ViaApplication.getInstance().getViaData().logLevel = loggingLevel;

                            for (ViaListItem item : mViaListAdapter.getList()) {
                                item.setChecked(item.link == loggingLevel);
                            }

                            onContentChanged();
                        }
                    });
        }

        onContentChanged();
    }

    /**
     * Top-level menu: each row rebuilds the list as its submenu, except certificate storage, which
     * may open dialogs or another activity.
     */
    private void showOptionsMain() {
        mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_About).setOnRowClickListener(
                new ViaListItem.OnRowClickListener() {
                    @Override
                    public void onRowClick(ViaListItem dataItem) {
                        showOptionsMenu(OptionsMenu.ABOUT);
                    }
                });
        mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_Diagnostics).setOnRowClickListener(
                new ViaListItem.OnRowClickListener() {
                    @Override
                    public void onRowClick(ViaListItem dataItem) {
                        showOptionsMenu(OptionsMenu.DIAGNOSTICS);
                    }
                });
     mViaListAdapter.add(ViaListItem.ListItemType.MENU,R.string.via_options_list_LogSettings).setOnRowClickListener(
                new ViaListItem.OnRowClickListener() {
                    @Override
                    public void onRowClick(final ViaListItem dataItem) {
                      showOptionsMenu(OptionsMenu.LOG_SETTINGS);
                    }
                });
      
        // The certificate storage row exists only when the OS does not support EC.
        if (!EnvironmentProvider.isECSupportedByOS()) {
            mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_CertificateStorage).setOnRowClickListener(
                    new ViaListItem.OnRowClickListener() {
                        @Override
                        public void onRowClick(final ViaListItem dataItem) {
                            // authConfig is dereferenced first, so it must be set before this row
                            // is clicked. A null serverName means no store type has been chosen
                            // yet; in that case an encrypted profile with no private key store
                            // asks for a type. A serverName equal to Protected, in any letter
                            // case, asks for the password. Any other value, such as Unprotected,
                            // opens the storage screen directly.
                            ConnectionState viaData = ViaApplication.getInstance().getViaData();
                            String serverName = viaData.serverName;
                            if (viaData.authConfig.isEncryptedProfile && serverName == null && !PrivateKeyStore.exists(ViaApplication.getInstance()) && !EnvironmentProvider.isECSupportedByOS()) {
                                Log.i("ArubaVia", " Showing cert store type selection from options activity");
                                showCertStoreTypePopup();
                            } else if (serverName != null && serverName.equalsIgnoreCase("Protected")) {
                                Log.i("ArubaVia", " Showing cert store password prompt from options activity");
                                showPasswordPopup();
                            } else {
                                Log.i("ArubaVia", " not cert store type or pwd prompt from options activity");
                                startViaCertificateStorageActivity();
                            }

                        }
                    });
        }
    }

    /**
     * The adapter is cleared and then re-set after the rows are added, so the list shows only the
     * new submenu's rows.
     */
    private void showOptionsMenu(OptionsMenu menu) {
        mMenu = menu;
        mViaListAdapter.clear();

        switch (mMenu) {
            case MAIN:
                showOptionsMain();
                break;
            case ABOUT:
                showOptionsAbout();
                break;
            case DIAGNOSTICS:
                showOptionsDiagnostics();
                break;
            case LOG_SETTINGS:
                showOptionsLogSettings();
                break;
            default:
                break;
        }

        setListAdapter(mViaListAdapter);
    }

    /**
     * Finishes this activity, so leaving the storage screen does not come back to these options.
     */
    private void startViaCertificateStorageActivity() {
        Intent intent = new Intent(this, CertStorageActivity.class);
        startActivity(intent);

        this.finish();
    }

    private void startViaConnectivityTestActivity() {
        Intent intent = new Intent(this, ViaConnectivityTestActivity.class);
        startActivity(intent);

        this.finish();
    }

    @Override
    public void onBackPressed() {
        // From a submenu, Back returns to main and hides the view that submenu showed; from main
        // it leaves for ViaArubaActivity.
        switch (mMenu) {
            case MAIN:
                returnToViaArubaActivity();
                break;

            case ABOUT:
                mCopyrightTv.setVisibility(View.INVISIBLE);
                showOptionsMenu(OptionsMenu.MAIN);
                break;

            case DIAGNOSTICS:
                mSendLogsBtn.setVisibility(View.INVISIBLE);
                showOptionsMenu(OptionsMenu.MAIN);
                break;

            case LOG_SETTINGS:
                showOptionsMenu(OptionsMenu.MAIN);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same guard as elsewhere: without initialisation the startup screen opens and this
        // activity stops before any view is bound.
        if (!ViaApplication.getInstance().isInited()) {
            startActivity(new Intent(this, ViaStartupActivity.class));
            this.finish();
            return;
        }

        setContentView(R.layout.via_options);

        mViaListAdapter = new ViaListAdapter(this);

        mSendLogsBtn = (Button) findViewById(R.id.send_logs_button);
        mSendLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.sendLogs(ViaOptionsActivity.this);
            }
        });

        mCopyrightTv = (TextView) findViewById(R.id.footer_copyright);

        // With no extra the main menu opens; otherwise the extra names the submenu to show first.
        String menuName = getIntent().getStringExtra("com.cyletra.via.intent.extra.OptionsMenu");
        showOptionsMenu(menuName == null ? OptionsMenu.MAIN : OptionsMenu.valueOf(menuName));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row taps are handed to the adapter, which owns the row listeners.
        mViaListAdapter.onListItemClick(l, v, position, id);
    }

    /**
     * These connection events need no handling on this screen.
     */
    @Override
    public void onMaxConnection(Message message) {}

    @Override
    public void onVpnConnecting() {}

    @Override
    public void onVpnDisconnecting() {}

    /*
     * =================================================================
     * === Start of - Certificate Storage Management Interface=== ===
     * =================================================================
     */

    @Override
    public void showCertStoreTypePopup() {
        // Positive stores Protected as the server name and continues to the password prompt;
        // negative stores Unprotected and opens storage directly. The certificate storage row
        // checks this stored value on later clicks. Other buttons do nothing.
        final ConnectionState viaData = ViaApplication.getInstance().getViaData();

        ViaDialogs.showCertStoreTypePopup(this, "", "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    viaData.storeServerName("Protected", ViaOptionsActivity.this);
                    showPasswordPopup();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    viaData.storeServerName("Unprotected", ViaOptionsActivity.this);
                    startViaCertificateStorageActivity();

                }
            }
        });

    }

    @Override
    public void showPasswordPopup() {
        final ConnectionState viaData = ViaApplication.getInstance().getViaData();

        // A null keyAlias means no keystore password exists yet, so the prompt asks to set one
        // instead of entering it.
        ViaDialogs.showPasswordPopup(this, (viaData.keyAlias == null) ? "Set KeyStore Password" : "Enter KeyStore Password", "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Set mode reads two fields, trimmed: the new password and its
                            // confirmation. On a match, storeCredentials returning 1 shows a
                            // success toast and opens storage, and any other result gets no
                            // further action here. On a mismatch, the prompt is shown again.
                            if (viaData.keyAlias == null) {
                                String keyStorePassword = viaData.usernameField.getText().toString().trim();
                                if (keyStorePassword.equals(viaData.passwordField.getText().toString().trim())) {
                                    if (viaData.storeCredentials(keyStorePassword, "KeyStorePassword", ViaOptionsActivity.this) == 1) {
                                        Toast.makeText(getApplicationContext(), "KeyStore Password SET success", Toast.LENGTH_SHORT).show();
                                        startViaCertificateStorageActivity();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Paasswords do not match \n\t\t\t\t\tEnter again", Toast.LENGTH_SHORT).show();
                                    showPasswordPopup();
                                }
                                                            }
                            else {
                                // Enter mode reads only the first field; if storeCredentials does
                                // not return 1, an error toast is shown and the prompt reopens,
                                // repeating until the password is accepted or the user presses
                                // another button.
                                String keyStorePassword = viaData.usernameField.getText().toString().trim();
                                if (viaData.storeCredentials(keyStorePassword, "KeyStorePassword", ViaOptionsActivity.this) == 1) {
                                    startViaCertificateStorageActivity();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Password Incorrect!! \nPlease enter correct password", Toast.LENGTH_LONG).show();
                                    showPasswordPopup();
                                }

                            }

                        }

                    }
                });

    }

    /*
     * =================================================================
     * === End of - Certificate Storage Management Interface = ===
     * =================================================================
     */

}
