/*
 * Runs a looping reveal of six transport icons while a background task imports the newest transit
 * data, then opens MainActivity once some data version exists. onCreate picks one of two paths. A
 * launch whose extras carry a push message id forwards those extras straight to MainActivity, with
 * no import and no animation. Any other launch starts LoadDataTask and IconSequenceTimer together.
 * The timer restarts itself each time it finishes, so only onPostExecute or onDestroy stops it. If
 * no version was ever stored and none could be imported, an error dialog ends the activity
 * instead.
 */
package it.genova.amt.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.amt.AppPreferences;
import app.amt.DataImporter;
import it.genova.amt.app.vars.GlobalVars;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Mostra il logo dell'app con l'animazione dei mezzi di trasporto.
 * Verifica e importa la versione aggiornata dei dati.
 * Redirige all'activity principale.
 */
public class SplashActivity extends AppCompatActivity {


    private List<ImageView> transportIcons;
    private IconSequenceTimer iconTimer;


    /**
     * Button handler for the inflation-failure dialog; its arguments are ignored and the activity
     * just ends.
     */
    private void closeOnDismiss(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_splash);
        }catch (Exception e){
            // The early return below leaves iconTimer null, which is why onDestroy checks it
            // before cancelling.
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
            builder.setMessage(R.string.errore_irreversibile)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> closeOnDismiss(dialog,which));
            builder.show();
            return;
        }

        // Insertion order is reveal order: the timer shows the bus first and the train last.
        transportIcons = new LinkedList<>();
        transportIcons.add(findViewById(R.id.imgBus));
        transportIcons.add(findViewById(R.id.imgMetro));
        transportIcons.add(findViewById(R.id.imgFunicolare));
        transportIcons.add(findViewById(R.id.imgAscensore));
        transportIcons.add(findViewById(R.id.imgNave));
        transportIcons.add(findViewById(R.id.imgTreno));

        // A message id key in these extras marks a start from a tapped push notification.
        Bundle extras = getIntent().getExtras();

        //Launch from notification?
        if(extras != null && extras.containsKey("google.message_id")) {
            Log.d("SplashActivity","App opened from notification");
            Intent intent = new Intent(this, MainActivity.class);
            extras.putBoolean("notification",true);
            intent.putExtras(extras);
            startActivity(intent);

        }else { // Load data and start the animation
            // The task is queued before iconTimer is assigned, but onPostExecute runs later on the
            // main thread, after onCreate returns, so iconTimer is set by the time it is cancelled
            // there.
            new LoadDataTask().execute(0);
            iconTimer = new IconSequenceTimer(transportIcons);
            iconTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, onFinish would keep restarting the timer after the activity is gone.
        if (iconTimer != null)
            iconTimer.cancel();
    }

    public static class IconSequenceTimer extends CountDownTimer {

        private final List<ImageView> icons;
        private Iterator<ImageView> iconIterator;
        private boolean skipTick;

        private void resetIcons(){
            // A fresh iterator restarts the reveal from the first icon. The list must not change
            // while the timer runs, or the LinkedList iterator fails on its next call.
            iconIterator = icons.iterator();
            for (ImageView icon:icons) {
                icon.setVisibility(View.INVISIBLE);
            }
            // The first tick after each reset is swallowed, so every cycle opens with all icons
            // hidden.
            skipTick = true;
        }

        public IconSequenceTimer(List<ImageView> icons) {
            // Allows two spare intervals on top of one per icon: six icons give (6 + 2) × 350 =
            // 2800 ms per cycle.
            super((icons.size()+2)*350L, 350L);
            this.icons = icons;
            resetIcons();
        }

        @Override
        public void onFinish() {
            // Hides the icons and restarts the timer, so the animation loops until onPostExecute
            // or onDestroy cancels it.
            resetIcons();
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(skipTick){
                skipTick = false;
            }else {
                // Once every icon is visible, the remaining ticks do nothing until onFinish
                // resets.
                if (iconIterator.hasNext()) {
                    iconIterator.next().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * An inner, non-static task: it reads the application, the data store and the activity's icon
     * views, and the lint leak warning for this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDataTask extends AsyncTask<Integer, Integer, Integer> {

        private void finishOnDismiss(DialogInterface dialog, int which) {
            finish();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            AppPreferences store = ((GlobalVars)getApplication()).getDataStore();
            DataImporter importer = new DataImporter(SplashActivity.this);
            String newVersion = importer.checkAndImportData(store.getDataVersion());
            // The result is -1 only when nothing new was imported and no version was stored
            // before. A failed check with older data present still yields 0, and the app proceeds
            // with that data.
            if(newVersion==null && store.getDataVersion()==null)
                return -1;
            else{

                // Storing only a non-null version keeps the previous one when the import brought
                // nothing.
                if(newVersion!=null)
                    store.setDataVersion(newVersion);

                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(result == 0){
                //open MainActivity
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                //stop animation
                iconTimer.cancel();

                // After cancelling, every icon is forced visible, so the screen does not stay
                // frozen mid-cycle.
                for (ImageView icon:transportIcons) {
                    icon.setVisibility(View.VISIBLE);
                }
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setMessage(R.string.error_download_csv).setPositiveButton(android.R.string.yes, (dialog, which) -> finishOnDismiss(dialog, which));
                // The dialog is shown only while the activity is not finishing, for example if it
                // was closed during the import.
                if(!isFinishing()){
                    builder.create().show();
                }

            }
        }

    }


}
