/*
 * Lists the aliases held in the private key store and shows each certificate's signature algorithm
 * and expiry date. The alias list is copied from the key store in the constructor and again in
 * reloadAdapterFromCertificateStore. getItem and getCount read that copy, not the ArrayAdapter's
 * storage. getView looks up the certificate for each alias through CertificateStore and fills the
 * row. deleteAllCertificates removes every listed entry from the key store and empties the copy.
 * Neither deleting nor reloading calls notifyDataSetChanged, so the caller has to refresh the list
 * view afterwards.
 */
package com.cyletra.via.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cert.CertException;
import cert.CertificateStore;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class CertificatesListViewAdapter extends ArrayAdapter<String> {

	
    /**
     * Snapshot of key store aliases, indexed by row position. It changes only when the
     * constructor, reloadAdapterFromCertificateStore or deleteAllCertificates runs.
     */
    private ArrayList<String> mCertificateList = null;	
	
    public CertificatesListViewAdapter(Context context, int resId) {
        super(context, resId);
    	ConnectionState viaApp = ApplicationManager.getInstance().getViaData();
    	viaApp.getCertificateAlias(viaApp.profileIndex);

    	KeyStore keyStore = CertificateStore.getInstance().getPrivateKeyStorage().getKeyStore();
    	try {
			mCertificateList = Collections.list(keyStore.aliases());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
    }

    /**
     * item is the certificate for the alias at pos. That alias is read again here for the name
     * column.
     */
    private void updateRow(ViewHolder holder, X509Certificate item, int pos) {
    	if(item != null) {
    		String alias = getItem(pos);
    		holder.certNameTextView.setText(alias);
    		holder.securityTypeTextView.setText(item.getSigAlgName());
    		DateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
    		// A certificate whose notAfter time is earlier than the current time is labelled
    		// expired in red. Otherwise its end date is shown in green. Both use day, short month
    		// name and four-digit year.
    		if(item.getNotAfter().before(new Date())) {
    			holder.certValidityTextView.setText("Expired: " + formatter.format(item.getNotAfter()));
    			holder.certValidityTextView.setTextColor(Color.RED);
    		} else {
    			holder.certValidityTextView.setText("Expires: " + formatter.format(item.getNotAfter()));
    			holder.certValidityTextView.setTextColor(Color.GREEN);
    		}    		    		
    	}
    }

    public void deleteAllCertificates() {
    	// A KeyStoreException on one alias is printed and the loop moves on to the next alias.
    	for(int i =0; i < mCertificateList.size(); i ++) {
    	    KeyStore keyStore = CertificateStore.getInstance().getPrivateKeyStorage().getKeyStore();
    	    try {    	    	
				keyStore.deleteEntry(mCertificateList.get(i));
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
    	}
    	// The list is emptied even if some deletions failed, so no rows show until the aliases are
    	// reloaded.
    	mCertificateList.clear();
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.certificate_list_row_item, null);
            holder = new ViewHolder();
            holder.certNameTextView = (TextView) v.findViewById(R.id.certificate_name_textview);
            holder.securityTypeTextView = (TextView) v.findViewById(R.id.certificate_security_type_textview);
            holder.certValidityTextView = (TextView) v.findViewById(R.id.certificate_validity_textview);
            v.setTag(holder);
        } else {
        	v = convertView;
        	holder = (ViewHolder) v.getTag();
        }       
        
        try {
        	String alias = getItem(pos);
			X509Certificate x509Cert = CertificateStore.getInstance().getCertificate2(alias);
			// When no certificate is found for the alias, the row shows only the alias name.
			if(x509Cert == null) {
				holder.certNameTextView.setText(alias);
				holder.securityTypeTextView.setText("");
				holder.certValidityTextView.setText("");
			}
			if(x509Cert != null) {
				updateRow(holder, x509Cert, pos);				
			}
		} catch (CertException e) {
			e.printStackTrace();
		}
        return v;
    }
    
    public void reloadAdapterFromCertificateStore() {
    	ConnectionState viaApp = ApplicationManager.getInstance().getViaData();
    	viaApp.getCertificateAlias(viaApp.profileIndex);	  
    	KeyStore keyStore = CertificateStore.getInstance().getPrivateKeyStorage().getKeyStore();
    	try {
    		mCertificateList = Collections.list(keyStore.aliases());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}  	
    }

    private class ViewHolder {
    	TextView certNameTextView = null;
    	TextView securityTypeTextView = null;
    	TextView certValidityTextView= null;
    }

    @Override
    public String getItem(int position) {
    	return mCertificateList.get(position);
    }

    @Override
    public int getCount() {
    	return mCertificateList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
