/*
 * Section menu with three cards: information and validity check open their fragments directly,
 * while registration first shows a warning dialog whose continue button opens the registration
 * fragment. Each opened fragment replaces the content of fragmentContainer and is added to the
 * back stack, so Back returns to this menu.
 */
package seldalix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

public class SeldaLixMenuFragment extends Fragment implements View.OnClickListener {
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_biglietti_seldalix, container, false);
        rootView.findViewById(R.id.cardViewRegister).setOnClickListener(this);
        rootView.findViewById(R.id.cardViewInfo).setOnClickListener(this);
        rootView.findViewById(R.id.cardViewCheckValidity).setOnClickListener(this);
        // A NullPointerException while setting the section title is only logged, and the view is
        // returned anyway.
        try {
            ((GlobalVars) requireActivity().getApplication()).setSectionTitle(getString(R.string.seldalix));
        } catch (NullPointerException npe) {
            Log.e("Seldalix", getString(R.string.nullPointerException));
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the registration card, whose transaction starts from the dialog instead,
        // and for unknown ids; both cases return before any transaction.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.cardViewRegister:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.avvertenza));
                builder.setMessage(getString(R.string.avvertenza_registra_seldalix));
                builder.setPositiveButton(R.string.continua, (dialog, which) -> openRegistration(dialog, which));
                builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
                builder.show();
                break;
            case R.id.cardViewInfo:
                fragment = new SeldaLixInfoFragment();
                break;
            case R.id.cardViewCheckValidity:
                fragment = new SeldaLixVerifyFragment();
                break;
        }
        if (fragment == null) return;
        if (getFragmentManager() == null) return;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // and executePendingTransactions applies it right away instead of on a later main-thread
        // pass.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same transaction pattern as onClick; when the fragment no longer has a manager, pressing
     * continue does nothing.
     */
    private void openRegistration(DialogInterface dialog, int which) {
        if (getFragmentManager() == null) return;
        SeldaLixRegisterFragment registerFragment = new SeldaLixRegisterFragment();
        this.getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, registerFragment).addToBackStack(null).commitAllowingStateLoss();
        this.getFragmentManager().executePendingTransactions();
    }

}
