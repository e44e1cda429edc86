/*
 * Shows the certificates of the certificate store in a list and lets the user add certificates
 * from a file or delete them all. While the view is built, it decides whether the private store
 * must first be set up or unlocked through a dialog. The list adapter is created only once that
 * succeeds, and the add and clear buttons act only while an adapter exists. The adapter field is
 * the state shared by the dialog callbacks, the button handlers and the refresh on update.
 * Accessibility on the fragment's view is switched off while a dialog or another fragment is in
 * front and switched back on afterwards.
 */
package com.cytalia.via.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.adapters.CertificatesListViewAdapter;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;
import model.DialogType;
import model.ParamMap;
import model.ProtectionLevel;
import model.Status;

import app.vpn.core.CertInstaller;
import app.vpn.core.ViaKeyStore;

/**
 * CertificateFragment is used for managing list of certificates available in
 * the certificatestore.
 */
public class CertificateFragment extends BaseFragment implements FragmentTransactionListener {

    private ListView mCertificateListView;
    /**
     * The adapter is null until the store is usable. It is set after setup succeeds, after a
     * correct password, or at once when no private store is needed. It goes back to null after a
     * wrong or cancelled password.
     */
    private CertificatesListViewAdapter mCertificateListViewAdapter;
    private Button mAddCertificateButton;
    private Button mClearCertificatesButton;

    private View certificateFragmentView;

    @Override
    protected int getFragmentLayoutID() {
        // Tablets get their own layout; the rest of the fragment works the same on both.
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_certificate_info_tablet;
        } else {
            return R.layout.layout_fragment_certificate_info;
        }
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(),R.color.white));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        // Kept in a field so that the dialog callbacks and onFragmentTransaction can later pass it
        // to disableAccessibility.
        certificateFragmentView =  view.findViewById(R.id.certificate_fragment);

        mCertificateListView = view.findViewById(R.id.certificate_list_view);

        final ViaData viaGlobalData = ApplicationManager.getInstance().getViaData();

        /* Private cert store is needed, but no protection type has been chosen and no cert store exists on the device yet:
        ask the user to set it up */
        if (ApplicationManager.getInstance().isPrivateCertStoreNeeded() && viaGlobalData.certStoreType == null && !ViaKeyStore.certStoreExists(ViaApplication.getInstance())) {
            // Parameters go to the dialog by key: the warning type, the description and the
            // suggestion text.
            ParamMap cs = new ParamMap();
            cs.put("message_type", Status.Warning.toString());
            cs.put("description", "Set password for private certificate store");
            cs.put("suggestion", "This will set password for your private certificate store");

            // Keeps the list hidden from accessibility while the dialog is up. Every result turns
            // it back on.
            disableAccessibility(Boolean.TRUE,certificateFragmentView);
            ApplicationManager.getInstance().showDialog(DialogType.CertificateStoreType, "Certificate Private Store", cs, new UICallback() {
                @Override
                public void onResult(DialogResult result, ConfigMap map) {

                    if (result == DialogResult.OK) {
                        // The chosen protection level comes back under this key. Only when it
                        // equals Protected is out_password read and stored as the credential, with
                        // an empty second value.
                        Object prLevel = map.get("out_cert_store_protection_type");
                        if (prLevel.equals(ProtectionLevel.Protected)) {
                            String password = map.get("out_password").toString();
                            viaGlobalData.setCredentials(password, "", getContext());
                        }
                        // The level's string form is saved through setIkeAuthName for whatever
                        // level was chosen, not only for Protected.
                        String protection = map.get("out_cert_store_protection_type").toString();
                        viaGlobalData.setIkeAuthName(protection, getContext());
                        // The adapter is built only on OK. After any other result the list stays
                        // empty and both buttons do nothing.
                        mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
                        mCertificateListView.setAdapter(mCertificateListViewAdapter);
                    }
                    disableAccessibility(Boolean.FALSE, certificateFragmentView);
                }
            });

        }/* Private cert store is needed and is password protected: ask for the password */
        else if (ApplicationManager.getInstance().isPrivateCertStoreNeeded() && (viaGlobalData.certStoreType != null) && (viaGlobalData.certStoreType.equals(ProtectionLevel.Protected.getLabel()))) {
            ParamMap cs = new ParamMap();
            cs.put("message_type", Status.Warning.toString());
            cs.put("description", "Enter password to access your private certificate store");
            cs.put("suggestion", "Enter the password set for your private certificate store");
            cs.put("button1_title", "Continue");
            cs.put("button2_title", "Cancel");

            disableAccessibility(Boolean.TRUE,certificateFragmentView);
            ApplicationManager.getInstance().showDialog(DialogType.Password, "Enter Your Password",  cs, new UICallback() {
                @Override
                public void onResult(DialogResult result, ConfigMap additionalData) {
                    // The password is valid only if the dialog was not cancelled, returned data,
                    // and the entered out_password matches the stored one. For example, Cancel
                    // gives false without reading the map, and a non-cancel result with null data
                    // also gives false.
                    boolean validPassword = result != DialogResult.Cancel? additionalData != null? ApplicationManager.getInstance().getViaData().matchesPassword(additionalData.get("out_password").toString()): false: false;
                    if(validPassword) {
                        mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
                        mCertificateListView.setAdapter(mCertificateListViewAdapter);
                    } else {
                        // A wrong or missing password leaves no adapter, so the list is emptied
                        // and the add and clear handlers skip their work.
                        mCertificateListViewAdapter = null;
                        mCertificateListView.setAdapter(null);
                    }
                    disableAccessibility(Boolean.FALSE,certificateFragmentView);
                }
            });

        }else {
            /*No Private cert store is needed or the private cert store already exists */
            mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
            mCertificateListView.setAdapter(mCertificateListViewAdapter);
        }

        mAddCertificateButton = view.findViewById(R.id.btnAddCertificate);
        mAddCertificateButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the install flow by picking a certificate file. The callback runs when
                // installation is done and rereads the store so the new certificate shows up.
                CertInstaller.CertInstallFlow flow = new CertInstaller.CertInstallFlow(getActivity(), new CertInstaller.CertInstallFlow.InstallationCallback() {
                    @Override
                    public void onInstallationDone(String s) {
                        // The adapter is null when the store was never opened, and then nothing is
                        // reloaded.
                        if(mCertificateListViewAdapter != null){
                            mCertificateListViewAdapter.reloadAdapterFromCertificateStore();
                            mCertificateListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });

                flow.pickCertFile();
            }
        });

        mClearCertificatesButton = view.findViewById(R.id.btnClearCertificates);
        mClearCertificatesButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCertificateListViewAdapter != null){
                    // Deletes the store's certificates through the adapter, then redraws the now
                    // empty list.
                    mCertificateListViewAdapter.deleteAllCertificates();
                    mCertificateListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onFragmentTransaction() {
        // Registered with the tablet activity in updateFragmentFromBase. When notified of a
        // transaction, it hides this screen from accessibility.
        disableAccessibility(Boolean.TRUE,certificateFragmentView);
    }

    @Override
    protected void updateFragmentFromBase() {
        // On tablets, the fragment registers itself as the activity's transaction listener each
        // time it is updated. The cast assumes that mainActivity is a MainActivityTablet there.
        if(CommonSDKUtils.isTablet(getContext())) {
            MainActivityTablet activity = (MainActivityTablet) mainActivity;
            activity.setFragmentTransactionListener(this);
        }
        disableAccessibility(Boolean.FALSE,certificateFragmentView);
        // Redraws the list on return in case the store changed while the screen was hidden. This
        // is skipped when there is no adapter.
        if(mCertificateListViewAdapter != null)
            mCertificateListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        // No title is supplied for this screen.
        return null;
    }
}
