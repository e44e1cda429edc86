package com.cyletra.via.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class AboutFragment extends BaseFragment {

    public AboutFragment() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreateViewFromBase(View contentView, Bundle savedInstanceState) {

        TextView appVersionTxt = contentView.findViewById(R.id.appVersionTxt);
        // The version name comes from the application object, and a fixed literal is appended
        // after it.
        appVersionTxt.setText("VIA " + ViaApplication.getInstance().getAppVersionName() + ".2410221");

        TextView userAgreementEULATextView = contentView.findViewById(R.id.EULATextView);
        // LinkMovementMethod makes taps on link spans in the text open their targets instead of
        // being ignored.
        userAgreementEULATextView.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreementEULATextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // v is the clicked view itself, and findViewById on a view returns that same view
                // when the id matches.
                TextView userAgreementEULATextView = v.findViewById(R.id.EULATextView);
                // The movement method is already installed when the view is created; setting it
                // again here is harmless.
                userAgreementEULATextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        TextView privacyTextView = contentView.findViewById(R.id.privacyTxt);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // As with the agreement view, this lookup returns the clicked view, and the same
                // movement method is set again.
                TextView privacyTextView = v.findViewById(R.id.privacyTxt);
                privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });        
                
        TextView copyrightTxt = contentView.findViewById(R.id.copyrightTxt);
        copyrightTxt.setText( getString( R.string.via_options_about_copyright, "2024" ));
    }

    @Override
    protected void decorateViewFromBase(View view) {

        // decorateViewFromBase runs after BaseFragment's standard decoration, so this white
        // background replaces the window background color set there.
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected void updateFragmentFromBase() {
    }

    @Override
    protected int getFragmentLayoutID() {
        // Tablets get a separate layout, chosen at each inflation.
        return CommonSDKUtils.isTablet(getContext()) ? R.layout.layout_fragment_about_tablet : R.layout.layout_fragment_about;
    }

    @Override
    public String getTitle() {
        return "About";
    }
}
