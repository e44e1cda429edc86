/*
 * Lists every alias in the certificate store's KeyStore and shows each alias's signature algorithm
 * and expiry date. The constructor copies the alias list into mCertificateList, and
 * reloadAdapterFromCertificateStore copies it again; getCount, getItem and getView read only that
 * copy. deleteAllCertificates removes each listed alias from the store and empties the copy.
 * Neither reload nor delete calls notifyDataSetChanged, so the owner must do so afterwards to
 * refresh the list.
 */
package com.cytalia.via.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.ViaData;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class CertificatesListViewAdapter extends ArrayAdapter<String>  {

	/**
	 * Starts empty, so the adapter shows no rows if reading aliases fails.
	 */
	private ArrayList<String>   mCertificateList = new ArrayList<String>();
	
	public CertificatesListViewAdapter(Context context, int resource) {
		super(context, resource);
		
	    ViaData data = ApplicationManager.getInstance().getViaData();
	    int selectedProfileIndex = data.selectedProfile;    
	    String certAlias = data.getIkeCertificateAlias(selectedProfileIndex);
	    
	    KeyStore keystore = CertificateStore.getInstance().getKeyHelper().getKeyStore();
	    
		try {
			// Collections.list drains the alias enumeration into a new ArrayList, replacing the
			// initial empty list.
			mCertificateList = Collections.list(keystore.aliases());
		} catch (KeyStoreException e) {
			Log.e("ArubaVia", "Error getting certificate aliases in constructor", e);
		}
	}
	
	@Override
	public int getCount() {
		return mCertificateList.size();
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView; // convertView could be from other row

		ViewHolder viewHolder;
		if (row == null) {
			LayoutInflater inflater = 
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.certificate_list_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.certNameTextView 		= (TextView)row.findViewById(R.id.certificate_name_textview);
			viewHolder.securityTypeTextView 	= (TextView)row.findViewById(R.id.certificate_security_type_textview);
			viewHolder.certValidityTextView     = (TextView)row.findViewById(R.id.certificate_validity_textview);
			
			row.setTag(viewHolder);
		} else {
			// reuse
			viewHolder = (ViewHolder)row.getTag();
		}

		viewHolder.certNameTextView.setText(getItem(position));
		// Cleared first because a recycled row still shows the previous certificate's details.
		// They stay blank if the certificate is null or cannot be read.
		viewHolder.securityTypeTextView.setText("");
		viewHolder.certValidityTextView.setText("");
		// Reading the certificate object information and then adding the detail in the custom cell row
        try
        {
        	String alias = getItem(position);
        	X509Certificate cert = CertificateStore.getInstance().getCertificate2(alias);
        	
	        if(cert!= null)
			 {
				updateRow(viewHolder, cert, position);
			 }	
        }
        catch (CertInstallException e)
        {
			// A read failure is only logged; the row then shows just the alias.
			Log.e("ArubaVia", "Error reading certificate for list row", e);
		}  		
		return row;
	}
	
	
	private void updateRow(ViewHolder viewHolder, X509Certificate certificate,int position)
	{
		if(certificate!= null)
	     {
		    String certAlias = this.getItem(position);
			viewHolder.certNameTextView.setText(certAlias);
			
			viewHolder.securityTypeTextView.setText(certificate.getSigAlgName());
			SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
			Date toDay = new Date();
			// A certificate whose notAfter is earlier than now shows "Expired:" in red, otherwise
			// "Expires:" in green. Both branches set a color, so a recycled row never keeps the
			// wrong one.
			if(certificate.getNotAfter().before(toDay))
			{
				viewHolder.certValidityTextView.setText("Expired: " + df.format(certificate.getNotAfter()));
				viewHolder.certValidityTextView.setTextColor(Color.RED);
			}					
			else
			{
				viewHolder.certValidityTextView.setText("Expires: " + df.format(certificate.getNotAfter()));				
				viewHolder.certValidityTextView.setTextColor(Color.GREEN);
			}
		}
	}
	
	private static class ViewHolder
	{
		TextView certNameTextView;		
		TextView securityTypeTextView;
		TextView certValidityTextView;
	}

	
	public void deleteAllCertificates()
	{
		for (int i = 0; i < mCertificateList.size(); i++) 
		{      
				try 
				{
					// A failed removal is logged, and the loop goes on to the next alias.
					CertificateStore.getInstance().getKeyHelper().removeEntry(mCertificateList.get(i));
				} 
				catch (CertInstallException e) 
				{
					Log.e("ArubaVia", "Error deleting certificate entry", e);
				}
		}
		// Cleared even when some removals failed, so those aliases stay in the store but vanish
		// from the list until the next reload.
		mCertificateList.clear();
		
	}
	
	public void reloadAdapterFromCertificateStore()
	{
	    ViaData data = ApplicationManager.getInstance().getViaData();
	    int selectedProfileIndex = data.selectedProfile;    
	    String certAlias = data.getIkeCertificateAlias(selectedProfileIndex);
	    
	    KeyStore keystore = CertificateStore.getInstance().getKeyHelper().getKeyStore();
	    
		try {
			// On KeyStoreException the previous list is kept.
			mCertificateList = Collections.list(keystore.aliases());
		} catch (KeyStoreException e) {
			Log.e("ArubaVia", "Error reloading certificate aliases", e);
		}
	}
	
	@Override
	public String getItem(int position) {

		return  mCertificateList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		
		return 0;
	}

}
