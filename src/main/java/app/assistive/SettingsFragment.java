/*
 * Settings screen with two mutually exclusive mode switches, assistive and favorites, plus one
 * notification switch per topic key. The mode switches read and write AppPreferences. Turning one
 * on stores and shows the other as off, and then a warning dialog appears. Each notification
 * switch starts from the stored subscription state. Through NotificationToggleListener it
 * subscribes or unsubscribes its topic via AppUtils. All listeners are attached after the initial
 * setChecked calls, so loading the stored state triggers no subscription or dialog.
 */
package app.assistive;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.like.LikeButton;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

import java.util.Objects;

import app.amt.AppPreferences;
import app.amt.AppUtils;

public class SettingsFragment extends Fragment
{
    private Context context;
    private AppPreferences settings;

    /**
     * There is one instance per notification switch, and its key is the topic passed to AppUtils.
     */
    private class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener
    {

        public String key;

        public NotificationToggleListener(String key){this.key = key;}

        @Override
        public void onCheckedChanged(CompoundButton b, boolean isChecked)
        {
            // Both AppUtils calls need a context, so changes made while detached are ignored.
            if (getContext() == null) return;
            if( isChecked )
            {
                AppUtils.subscribeToTopic(getContext(), key);
            }
            else
            {
                AppUtils.unsubscribeFromTopic(getContext(), key);
            }

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_impostazioni, container, false);

        // Kept in a field for the dialogs built in the toggle handlers.
        context = this.getContext();
        try
        {
            ((GlobalVars)Objects.requireNonNull(getActivity()).getApplication()).setSectionTitle(getString(R.string.menu_impostazioni));
        } catch( NullPointerException e )
        {
            Log.e("Impostazioni", getString(R.string.nullPointerException));
            return view;
        }

        // The toggle handlers use settings. It is set only after the title step succeeds, and the
        // early return above also attaches no listeners.
        settings = new AppPreferences(context);

        ((ImageView) view.findViewById(R.id.iconBar)).setImageResource(R.drawable.ic_impostazioni_blu);
        ((TextView) view.findViewById(R.id.nome)).setText(R.string.menu_impostazioni);

        LikeButton likeButton = view.findViewById(R.id.addPreferiti);
        // INVISIBLE hides the button but keeps its space in the layout.
        likeButton.setVisibility(View.INVISIBLE);

        SwitchMaterial modAssistiva = view.findViewById(R.id.modAssistiva);
        SwitchMaterial preferiti = view.findViewById(R.id.preferiti);


        // If both modes are stored as true, assistive wins. If neither is, both switches keep
        // their layout defaults.
        if(settings.isAssistive())
        {
            modAssistiva.setChecked(true);
            preferiti.setChecked(false);
        }
        else if(settings.isFavorites())
        {
            modAssistiva.setChecked(false);
            preferiti.setChecked(true);
        }

        // Attached after the setChecked calls above so that the initial state does not run the
        // handlers or show a dialog.
        modAssistiva.setOnCheckedChangeListener((compoundButton, isChecked) -> onAssistiveToggled(preferiti, compoundButton, isChecked));

        preferiti.setOnCheckedChangeListener((compoundButton, isChecked) -> onPreferitiToggled(modAssistiva, compoundButton, isChecked));

        AppPreferences preferences = new AppPreferences(getContext());
        SwitchMaterial genSwitch = view.findViewById(R.id.swithNotificheGen);
        // For example, if "GEN" is stored as subscribed, the general switch starts on.
        genSwitch.setChecked(preferences.isTopicSubscribed("GEN"));
        SwitchMaterial nvbSwitch = view.findViewById(R.id.swithNotificheNvb);
        nvbSwitch.setChecked(preferences.isTopicSubscribed("NVB"));
        SwitchMaterial mmSwitch = view.findViewById(R.id.swithNotificheMM);
        mmSwitch.setChecked(preferences.isTopicSubscribed("MM"));
        SwitchMaterial fgcSwitch = view.findViewById(R.id.swithNotificheFgc);
        fgcSwitch.setChecked(preferences.isTopicSubscribed("FGC"));

        SwitchMaterial impSwitch = view.findViewById(R.id.swithNotificheIMP);
        impSwitch.setChecked(preferences.isTopicSubscribed("IMP"));

        SwitchMaterial colPonSwitch = view.findViewById(R.id.swithNotificheCOL_PON);
        colPonSwitch.setChecked(preferences.isTopicSubscribed("COL_PON"));
        SwitchMaterial colLevSwitch = view.findViewById(R.id.swithNotificheCOL_LEV);
        colLevSwitch.setChecked(preferences.isTopicSubscribed("COL_LEV"));
        SwitchMaterial colBisSwitch = view.findViewById(R.id.swithNotificheCOL_BIS);
        colBisSwitch.setChecked(preferences.isTopicSubscribed("COL_BIS"));
        SwitchMaterial colPolSwitch = view.findViewById(R.id.swithNotificheCOL_POL);
        colPolSwitch.setChecked(preferences.isTopicSubscribed("COL_POL"));
        SwitchMaterial colCenSwitch = view.findViewById(R.id.swithNotificheCOL_CEN);
        colCenSwitch.setChecked(preferences.isTopicSubscribed("COL_CEN"));

        // Each key here must match the string read by isTopicSubscribed above, or a switch would
        // show one topic's state and change another's.
        genSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("GEN"));
        nvbSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("NVB"));
        mmSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("MM"));
        fgcSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("FGC"));

        impSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("IMP"));

        colPonSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("COL_PON"));
        colLevSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("COL_LEV"));
        colBisSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("COL_BIS"));
        colPolSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("COL_POL"));
        colCenSwitch.setOnCheckedChangeListener(new SettingsFragment.NotificationToggleListener("COL_CEN"));

        return view;
    }

    /**
     * Turning assistive on clears favorites both in storage and on screen. setChecked on the other
     * switch runs its listener too, which stores false for favorites. The dialog shows on every
     * change, on or off, made on this switch.
     */
    private void onAssistiveToggled(SwitchMaterial preferiti, CompoundButton compoundButton, boolean isChecked)
    {
        settings.setAssistive(isChecked);
        if(isChecked)
        {
            settings.setFavorites(false);
            preferiti.setChecked(false);
        }
        // Turned off by the other switch, which shows the dialog itself.
        if(!isChecked && preferiti.isChecked())
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.attenzione);
        alertDialog.setMessage(getString(R.string.dialog_assistiva));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Mirror of onAssistiveToggled. Example: turning favorites on while assistive is on stores
     * favorites true and assistive false, then calls modAssistiva.setChecked(false). That call
     * runs onAssistiveToggled(false), which stores false, sees preferiti checked and returns
     * without a dialog. Back here, isChecked is true, so exactly one dialog is shown.
     */
    private void onPreferitiToggled(SwitchMaterial modAssistiva, CompoundButton compoundButton, boolean isChecked)
    {
        // Stored before the other switch's listener runs, so both handlers see the final state.
        settings.setFavorites(isChecked);
        if(isChecked)
        {
            settings.setAssistive(false);
            modAssistiva.setChecked(false);
        }
        // Turned off by the other switch, which shows the dialog itself.
        if(!isChecked && modAssistiva.isChecked())
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.attenzione);
        alertDialog.setMessage(getString(R.string.dialog_assistiva));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }
}
