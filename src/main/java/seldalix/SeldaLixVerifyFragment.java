/*
 * Checks whether a pass code is valid, either typed into a field and sent with the check button or
 * scanned from a barcode with the camera. Both paths pass the code to SeldaLixClient.checkSmCode
 * and show the outcome in the validita text, with a progress bar while waiting. The camera path
 * builds a barcode detector and CameraSource in onCreateView and ties starting and stopping the
 * camera to the SurfaceView's surface callbacks. Before the camera view is shown, onClick checks
 * the camera permission and requests it with request code 0 if it is missing. A scanned code also
 * fills the text field and puts the camera button back.
 */
package seldalix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import it.genova.amt.app.R;
import app.amt.SeldaLixCallback;
import app.amt.SeldaLixClient;
import app.transit.CardData;

import java.io.IOException;

/**
 * One onClick serves both the camera button and the check image, dispatching on the view id.
 */
public class SeldaLixVerifyFragment extends Fragment implements View.OnClickListener {

    private EditText editTextCodice;
    private TextView validita;
    private ImageView check;
    private Button btnCamera;
    private SurfaceView cameraView;
    private ProgressBar progressBar;
    /**
     * Built in onCreateView only when a context exists; started and stopped by the surface
     * callbacks below.
     */
    private CameraSource cameraSource;

    /**
     * Checks the camera permission status and execute the required action.
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonFotocamera) {
            // Without the permission, a rationale dialog is shown first when
            // shouldShowRequestPermissionRationale says so, typically after an earlier denial;
            // otherwise the permission is requested at once. The cast expects the context to be
            // the hosting Activity.
            if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle("");
                    alertDialog.setMessage(getString(R.string.camera_permission_explanation));
                    // OK only requests the permission; a granted result is handled in
                    // onRequestPermissionsResult, which shows the camera view.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> requestCameraPermission(dialog, which));
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA}, 0);
                }
            } else {
                // Passing the clicked view lets showCameraView use its window token to hide the
                // keyboard.
                showCameraView(v);
            }
        } else if (id == R.id.check) {
            // The previous result is hidden and the progress bar shown until one of the callbacks
            // reports an outcome.
            progressBar.setVisibility(View.VISIBLE);
            validita.setVisibility(View.INVISIBLE);

            SeldaLixClient seldaLixClient = new SeldaLixClient(getContext());
            // String.valueOf gives the field's current text as typed, without trimming.
            String smCode = String.valueOf(this.editTextCodice.getText());
            // Only onError, onNotFound and onCardReceived change the views; the other outcomes
            // leave the screen as it is.
            seldaLixClient.checkSmCode(smCode, new SeldaLixCallback() {
                @Override
                public void onError(String error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    validita.setVisibility(View.VISIBLE);
                    validita.setText(error);
                }

                @Override
                public void onConflict() {
                }

                @Override
                public void onDeregistered() {

                }

                @Override
                public void onCardReceived(CardData card) {
                    if (getActivity() != null) {
                        // The card is shown through runOnUiThread, and only while the fragment has
                        // an activity.
                        getActivity().runOnUiThread(() -> showCard(card));
                    }
                }

                @Override
                public void onCardVerified(CardData card) {

                }

                @Override
                public void onNotFound() {
                    if (getContext() != null) {
                        // onNotFound reuses onError with the seldalix_not_valid text, so both
                        // outcomes look the same on screen.
                        onError(getString(R.string.seldalix_not_valid));
                    }
                }

                private void showCard(CardData card) {
                    progressBar.setVisibility(View.INVISIBLE);
                    validita.setVisibility(View.VISIBLE);
                    // The seldalix_validity format receives the subscription type first, then the
                    // validity.
                    validita.setText(String.format(getString(R.string.seldalix_validity), card.subscriptionType, card.validity));

                }
            });

        }
    }

    /**
     * Uses the same request code 0 that onRequestPermissionsResult checks.
     */
    private void requestCameraPermission(DialogInterface dialogInterface, int i) {
        if (getContext() != null) {
            ActivityCompat.requestPermissions(((Activity) getContext()), new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_seldalix_verify, container, false);
        editTextCodice = root.findViewById(R.id.editTextCodice);
        check = root.findViewById(R.id.check);
        check.setOnClickListener(this);

        cameraView = root.findViewById(R.id.cameraView);
        validita = root.findViewById(R.id.validita);
        // Starts invisible; only showCameraView makes it visible, after which its surface can be
        // created and the camera started.
        cameraView.setVisibility(View.INVISIBLE);

        btnCamera = root.findViewById(R.id.buttonFotocamera);
        btnCamera.setOnClickListener(this);
        progressBar = root.findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);

        // ALL_FORMATS accepts any barcode type the detector supports; only the displayValue of the
        // first detected barcode is used.
        BarcodeDetector detector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(
                Barcode.ALL_FORMATS).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {

            // Runs on the UI thread: hides the camera view, shows progress and copies the scanned
            // value into the field, so the check button would send the same code again.
            private void showBarcode(SparseArray<Barcode> barcodes) {
                showCameraButton();
                progressBar.setVisibility(View.VISIBLE);
                validita.setVisibility(View.INVISIBLE);
                editTextCodice.setText(barcodes.valueAt(0).displayValue);
            }

            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // receiveDetections is not called on the UI thread, so view changes go through
                // runOnUiThread. The server check starts here at once without waiting for that
                // update, and frames with no barcode are ignored. With two barcodes in one frame,
                // only valueAt(0) is checked.
                if (barcodes != null && barcodes.size() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(() -> showBarcode(barcodes));

                    // A new client is created for each frame that contains a barcode.
                    SeldaLixClient seldaLixClient = new SeldaLixClient(getContext());
                    String smCode = barcodes.valueAt(0).displayValue;
                    seldaLixClient.checkSmCode(smCode, new SeldaLixCallback() {

                        @Override
                        public void onError(String error) {
                            // Outcomes of the scan check are posted to the UI thread, and only
                            // while the fragment has an activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        validita.setVisibility(View.VISIBLE);
                                        validita.setText(error);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onConflict() {
                        }

                        @Override
                        public void onDeregistered() {

                        }

                        @Override
                        public void onCardReceived(CardData card) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        validita.setVisibility(View.VISIBLE);
                                        // The scan path formats with seldalix_valid, the typed
                                        // path with seldalix_validity.
                                        validita.setText(getString(R.string.seldalix_valid, card.subscriptionType, card.validity));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCardVerified(CardData card) {

                        }

                        @Override
                        public void onNotFound() {
                            if (getActivity() != null) {
                                // Reuses onError with the seldalix_not_valid text, which also
                                // handles the move to the UI thread.
                                onError(getActivity().getString(R.string.seldalix_not_valid));
                            }
                        }
                    });
                }
            }
        });
        if (getContext() != null) {
            // Autofocus helps the detector read barcodes held close to the camera.
            cameraSource = new CameraSource.Builder(getContext(), detector)
                    .setAutoFocusEnabled(true).build();
        }
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            // The permission lint is suppressed because the camera view is only made visible by
            // showCameraView, which runs after a permission check in onClick or a granted result.
            @SuppressLint("MissingPermission")
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    // A failed start is only printed to the log; nothing on screen reports it.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Stops the camera whenever the surface goes away, for example when the view is
                // hidden after a scan.
                cameraSource.stop();
            }
        });

        return root;
    }

    /**
     * view is null when called from onRequestPermissionsResult, and the keyboard is then left as
     * it is.
     */
    private void showCameraView(View view) {
        if (view != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        btnCamera.setVisibility(View.INVISIBLE);
        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the SurfaceView releases its surface, which stops the camera through
     * surfaceDestroyed.
     */
    private void showCameraButton() {
        btnCamera.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results that arrive while the fragment is detached are ignored.
        if (getContext() == null) {
            return;
        }
        if (requestCode == 0) {
            // An empty grantResults array, as from an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraView(null);
            } else {
                // On denial the camera view stays hidden and a dialog explains that the camera
                // cannot start.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(getString(R.string.impossibile_avviare_fotocamera));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                alertDialog.show();
            }
        }
    }
}
