package com.cytalia.via.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ui.utils.CommonSDKUtils;

public class AboutFragment extends BaseFragment {

    @Override
    protected void decorateViewFromBase(View i_v) {

        // Runs after the base class's standard decoration, so on this screen white replaces the
        // window background color.
        i_v.setBackgroundColor(ContextCompat.getColor(i_v.getContext(), R.color.white));
    }

    @Override
    protected  int getFragmentLayoutID(){

        // Tablets get their own layout, and both layouts must contain every view id looked up
        // below.
        if (CommonSDKUtils.isTablet(getContext())){
            return R.layout.layout_fragment_about_tablet;
        } else {
            return R.layout.layout_fragment_about;
        }
    }

    @Override
    public String getTitle() {
        return "About";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        TextView appVersionTxt = (TextView) view.findViewById(R.id.appVersionTxt);
        String appVer = ViaApplication.getInstance().getAppVersionName();
        // Adds a literal prefix and suffix to the version name; a version name of 5.0 shows as
        // "VIA 5.0.2610144".
        appVersionTxt.setText("VIA " + appVer + ".2610144");

        TextView eula_txt = (TextView) view.findViewById(R.id.EULATextView);
        eula_txt.setMovementMethod(LinkMovementMethod.getInstance());

        eula_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the tapped text view itself, because findViewById also matches the view it
                // is called on.
                TextView _EUlAtxt = (TextView) v.findViewById(R.id.EULATextView);
                // LinkMovementMethod is what makes links in this text respond to taps. It is also
                // set when the view is created.
                _EUlAtxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        TextView priv_txt = (TextView) view.findViewById(R.id.privacyTxt);
        priv_txt.setMovementMethod(LinkMovementMethod.getInstance());

        priv_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView _Privtxt = (TextView) v.findViewById(R.id.privacyTxt);
                _Privtxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        TextView copyright_txt = (TextView) view.findViewById(R.id.copyrightTxt);

        copyright_txt.setText(getString(R.string.via_options_about_copyright, "2026"));

    }

    //region BaseFragment overrides

    @Override
    protected void updateFragmentFromBase() {

        // no dynamic components inside the screen
        return;
    }

    //endregion
}
