/*
 * Builds the information screen: it sets the section title on the application object, renders two
 * HTML strings as tappable links and shows the app version next to the data version. The
 * application object, cast to GlobalVars, is reused at the end to read the data version. If the
 * activity is missing, the early return skips all of that and leaves the inflated layout unfilled.
 */
package app.assistive;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.Objects;

public class InfoFragment extends Fragment
{

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_informazioni, container, false);

        GlobalVars globalVars;
        try
        {
            // getActivity() is null when the fragment is not attached. requireNonNull turns that
            // into the NullPointerException caught below, which logs and returns the bare layout.
            globalVars = (GlobalVars)Objects.requireNonNull(getActivity()).getApplication();
            globalVars.setSectionTitle(getString(R.string.informazioni));
        } catch( NullPointerException e )
        {
            Log.e("Impostazioni", getString(R.string.nullPointerException));
            return view;
        }

        Spanned sito = Html.fromHtml(getString(R.string.info_sito));
        TextView txtSito = view.findViewById(R.id.txtSito);
        txtSito.setText(sito);
        // Without LinkMovementMethod the links in the Spanned text are drawn but do not respond to
        // taps.
        txtSito.setMovementMethod(LinkMovementMethod.getInstance());

        Spanned privacy = Html.fromHtml(getString(R.string.info_privacy));
        TextView txtPrivacy = view.findViewById(R.id.txtPrivacy);
        txtPrivacy.setText(privacy);
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // This placeholder stays on screen if the package lookup below throws.
        String version = "N/D";
        try
        {
            PackageInfo pInfo = Objects.requireNonNull(getContext()).getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException ee )
        {
            ee.printStackTrace();
        }

        String dataVersion = globalVars.getDataStore().getDataVersion();
        TextView txtVersione = view.findViewById(R.id.txtVersione);
        // The versione_app format string gets the app version as its first argument and the data
        // version as its second, in that order.
        txtVersione.setText(String.format(getString(R.string.versione_app), version, dataVersion));
        return view;
    }
}
