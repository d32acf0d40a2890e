/*
 * Shows a menu of five cards and reacts to taps on them. One card opens a separate call-booking
 * app, or its store page if that app is not installed. Each of the other four cards picks a map
 * image address. It then opens DrinbusMapFragment with that address under the "url" argument,
 * replacing the content of fragmentContainer. onCreateView registers this fragment as the click
 * listener of all five cards, so onClick is the single place where taps are handled.
 */
package app.timetable;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.genova.amt.app.R;

public class DrinbusFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View view) {

        Bundle args = new Bundle();
        String url = null;

        // Created before the switch, but the call-app branch returns early, so this fragment is
        // only shown for the four map cards.
        Fragment fragment = new DrinbusMapFragment();

        switch (view.getId()) {
            case R.id.cardViewAppChiamata:
                PackageManager packageManager = requireActivity().getPackageManager();
                // getLaunchIntentForPackage gives null when the package is not installed or has no
                // launcher entry, and that null selects the store fallback below.
                Intent intent = packageManager.getLaunchIntentForPackage("com.algowatt.amt");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else {
                    try {
                        // getPackageInfo throws NameNotFoundException when the store app is
                        // absent, which decides between opening the market: link and showing the
                        // no_play_store toast.
                        getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
                        Intent mobileIntent = new Intent(Intent.ACTION_VIEW);
                        mobileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mobileIntent.setData(Uri.parse("market://details?id=com.algowatt.amt"));
                        startActivity(mobileIntent);
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.no_play_store, Toast.LENGTH_LONG).show();
                    }
                }
                // Returning skips the navigation block below, so this card never pushes a map
                // page.
                return;
            case R.id.cardViewQuinto:
                url = "https://www.transit-operator.example/uploads/drinbus-quinto-map.jpg";
                break;
            case R.id.cardViewValbisagno:
                url = "https://www.transit-operator.example/uploads/drinbus-valbisagno-map.jpg";
                break;
            case R.id.cardViewPegli:
                url = "https://www.transit-operator.example/uploads/drinbus-pegli-map.jpg";
                break;
            case R.id.cardViewBolzaneto:
                url = "https://www.transit-operator.example/uploads/drinbus-bolzaneto-map.jpg";
                break;
        }
        // The "url" key is the one DrinbusMapFragment reads back in its onCreateView.
        args.putString("url",url);
        fragment.setArguments(args);
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment);
            // Adding to the back stack lets Back return to this card menu.
            transaction.addToBackStack(null);
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, but the transaction may then be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_drinbus, container, false);
        view.findViewById(R.id.cardViewAppChiamata).setOnClickListener(this);
        view.findViewById(R.id.cardViewQuinto).setOnClickListener(this);
        view.findViewById(R.id.cardViewValbisagno).setOnClickListener(this);
        view.findViewById(R.id.cardViewPegli).setOnClickListener(this);
        view.findViewById(R.id.cardViewBolzaneto).setOnClickListener(this);
        return view;
    }

}
