/*
 * Shows the certificates of the certificate store in a list, with an optional password guarding a
 * private store. On view creation it takes one of three paths. If a private store is needed but
 * none is set up yet, a dialog asks how to protect it. If the saved choice is Protected, a
 * password prompt comes first. Otherwise the list is built at once. The add and clear buttons work
 * through the list adapter that these paths set, so they only update the list once it exists.
 */
package com.cyletra.via.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.dialog.model.DialogResult;
import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.ProtectionState;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import cert.CertDialogs;
import cert.CertStore;

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaData;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.adapters.CertificatesListViewAdapter;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class CertificateFragment extends BaseFragment implements FragmentTransactionListener {

    private ListView mCertificateListView = null;
    /**
     * Stays null until a dialog succeeds or no protection is needed. The button handlers and
     * updateFragmentFromBase check it for null before use.
     */
    private CertificatesListViewAdapter mCertificateListViewAdapter = null;
    /**
     * Root view passed to disableAccessibility, so the same view is blocked while a dialog or
     * transaction is active and released afterwards.
     */
    private View certificateFragmentView = null;
    private Button mAddCertificateButton = null;
    private Button mClearCertificatesButton = null;

    @Override
    public String getTitle() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreateViewFromBase(View v, Bundle savedInstanceState) {

        certificateFragmentView = v.findViewById(R.id.certificate_fragment);
        mCertificateListView = (ListView)( v.findViewById(R.id.certificate_list_view));
        // Shared app data. Its serverName field holds the saved protection choice, and null there
        // means no choice has been made yet.
        ViaData viaGlobalData = ApplicationManager.getInstance().getViaData();

        //Check whether the private certificate store still has to be set up
        if(ApplicationManager.getInstance().isPrivateCertStoreNeeded() && (viaGlobalData.serverName == null) && !CertStore.exists(ViaApplication.getInstance())) {
            // Entered only when no choice is saved and no store exists on disk. The user must pick
            // protection before any list is shown.
            StringMap params2 = new StringMap();
            params2.put("message_type", Status.Warning.toString());
            params2.put("description", "Set password for private certificate store");
            params2.put("suggestion", "This will set password for your private certificate store");
            // Called with true here and with false at the end of the callback, so the view is
            // blocked only while the dialog is open, whatever the result.
            disableAccessibility(true, certificateFragmentView);
            ApplicationManager.getInstance().showDialog(DialogType.CertificateStoreType, "Certificate Private Store", params2, new UICallback() {
                @Override
                public void onResult(DialogResult result, ObjectMap outArgsMap) {
                    if (result == DialogResult.OK)
                    {
                        // A password is stored only for the Protected choice. Any other choice
                        // goes straight to saving the choice itself.
                        if (outArgsMap.get("out_cert_store_protection_type").equals(ProtectionState.Protected)) {
                            String mPassword = (outArgsMap.get("out_password")).toString();
                            viaGlobalData.storeCredentials(mPassword, "", getContext());
                        }
                        // The choice is saved as serverName. When the Protected label is saved
                        // there, the next creation takes the password branch instead of this one.
                        viaGlobalData.storeServerName((outArgsMap.get("out_cert_store_protection_type")).toString(), getContext());
                        mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
                        mCertificateListView.setAdapter(mCertificateListViewAdapter);
                    }
                    disableAccessibility(false, certificateFragmentView);
                }
            });
        }
        else if (ApplicationManager.getInstance().isPrivateCertStoreNeeded() && (ProtectionState.Protected.getLabel().equals(viaGlobalData.serverName))) {
            // A private store already marked Protected: the list appears only after the entered
            // password matches the stored one.
            StringMap params1 = new StringMap();
            params1.put("message_type", Status.Warning.toString());
            params1.put("description", "Enter password to access your private certificate store");
            params1.put("suggestion", "Enter the password set for your private certificate store");
            params1.put("button1_title", "Continue");
            params1.put("button2_title", "Cancel");
            disableAccessibility(true, certificateFragmentView);
            ApplicationManager.getInstance().showDialog(DialogType.Password, "Enter Your Password", params1, new UICallback() {
                @Override
                public void onResult(DialogResult result, ObjectMap outArgsMap) {

                    boolean passwordMatched = false;

                    // Cancel or a missing result map leaves passwordMatched false, so the else
                    // branch below empties the list.
                    if ((result != DialogResult.Cancel) && (outArgsMap != null)) {
                        passwordMatched = ApplicationManager.getInstance().getViaData().matchesPassword(outArgsMap.get("out_password").toString());
                    }

                    if (passwordMatched) {
                        mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
                        mCertificateListView.setAdapter(mCertificateListViewAdapter);
                    } else {
                        // A null adapter also turns the add and clear buttons' list updates into
                        // no-ops, since both check for it.
                        mCertificateListViewAdapter = null;
                        mCertificateListView.setAdapter(null);
                    }
                    disableAccessibility(false, certificateFragmentView);
                }
            });
        }
        else {
            // No private store is needed, or a saved choice other than Protected exists, so the
            // list is built immediately.
            mCertificateListViewAdapter = new CertificatesListViewAdapter(getContext(), R.layout.certificate_list_row_item);
            mCertificateListView.setAdapter(mCertificateListViewAdapter);
        }

        mAddCertificateButton = (Button)(v.findViewById(R.id.btnAddCertificate));
        mAddCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install runs even without an adapter. In that case the callback skips the
                // reload, so the list stays empty after a failed password.
                CertDialogs.CertInstaller certInstaller = new CertDialogs.CertInstaller(getActivity(), new CertDialogs.CertInstaller.InstallationListener() {
                    @Override
                    public void onInstallationDone(String certAlias) {
                        if (mCertificateListViewAdapter != null) {
                            mCertificateListViewAdapter.reloadAdapterFromCertificateStore();
                            mCertificateListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
                certInstaller.installFromSdCard();
            }
        });


        mClearCertificatesButton = (Button)(v.findViewById(R.id.btnClearCertificates));
        mClearCertificatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an adapter (a failed password or a cancelled setup dialog), pressing
                // clear does nothing.
                if (mCertificateListViewAdapter != null) {
                    mCertificateListViewAdapter.deleteAllCertificates();
                    mCertificateListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void updateFragmentFromBase() {
        // On tablets the activity is cast to MainActivityTablet and given this fragment as its
        // transaction listener, so it can call onFragmentTransaction.
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }

        // Unblocks the view on every update, undoing a block set by onFragmentTransaction, then
        // refreshes the list if one is shown.
        disableAccessibility(false,certificateFragmentView);
        if (mCertificateListViewAdapter != null)
            mCertificateListViewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void decorateViewFromBase(View v) {
        v.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        // Tablet and phone use different layouts. Both must contain every id looked up in
        // onCreateViewFromBase.
        return CommonSDKUtils.isTablet(this.getContext())?R.layout.layout_fragment_certificate_info_tablet:R.layout.layout_fragment_certificate_info;
    }

    @Override
    public void onFragmentTransaction() {
        // Blocks the view as a transaction begins. The next updateFragmentFromBase lifts the
        // block.
        disableAccessibility(true, certificateFragmentView);
    }
}
