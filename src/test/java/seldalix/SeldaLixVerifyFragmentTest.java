/*
 * Robolectric tests of the SeldaLix validity check, opened from the SeldaLix screen's check card:
 * both a typed code and a code the camera reads from a generated barcode picture must show the
 * validity text the registry gives. openVerify opens that screen. check types a code, presses the
 * check button and waits for the result text, which the camera test reads from the same view.
 */
package seldalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static seldalix.SeldaLixRegisterFragmentTest.openSeldaLix;

import android.Manifest;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import it.genova.amt.app.MainActivity;
import it.genova.amt.app.R;
import it.genova.amt.app.Waiting;

@RunWith(RobolectricTestRunner.class)
public class SeldaLixVerifyFragmentTest {

    private static MainActivity openVerify() {
        MainActivity main = openSeldaLix().get();
        main.findViewById(R.id.cardViewCheckValidity).performClick();
        return main;
    }

    private static String check(MainActivity main, String code) {
        TextView result = main.findViewById(R.id.validita);
        // The result is emptied first so the wait below ends on this code's answer, not on the
        // previous one.
        result.setText("");
        ((TextView) main.findViewById(R.id.editTextCodice)).setText(code);
        main.findViewById(R.id.check).performClick();
        Waiting.until(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void typedCodeShowsItsValidityAndAnUnknownOneSaysSo() {
        MainActivity main = openVerify();
        assertEquals("Annuale ordinario, valido fino al 31-12-2030", check(main, "1234567"));
        // A code the registry does not know shows the not-valid string.
        assertEquals(main.getString(R.string.seldalix_not_valid), check(main, "7654321"));
    }

    @Test
    public void cameraReadsTheCardsBarcode() throws Exception {
        // Encodes the code as a CODE_128 barcode of 400 by 120 pixels.
        BitMatrix bars = new MultiFormatWriter().encode("2345678", BarcodeFormat.CODE_128, 400, 120);
        BufferedImage picture = new BufferedImage(440, 160, BufferedImage.TYPE_INT_RGB);
        // Draws the bars black on a white 440 by 160 picture with a 20-pixel margin on every side:
        // a pixel at x 20..419 and y 20..139 takes the bar at (x-20, y-20), so pixel (20, 20)
        // reads bars.get(0, 0).
        for (int x = 0; x < 440; x++)
            for (int y = 0; y < 160; y++)
                picture.setRGB(x, y, x >= 20 && x < 420 && y >= 20 && y < 140 && bars.get(x - 20, y - 20) ? 0 : 0xFFFFFF);
        File file = File.createTempFile("seldalix", ".png");
        ImageIO.write(picture, "png", file);
        // The camera under test takes its picture from the file this property names, as the
        // assertions on 2345678 below rely on.
        System.setProperty("stub.camera.picture", file.getPath());

        MainActivity main = openVerify();
        // Camera permission is granted before the button is pressed so the screen can start the
        // camera.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.buttonFotocamera).performClick();
        SurfaceView camera = main.findViewById(R.id.cameraView);
        // The preview's surface appears, as the system makes it for a shown SurfaceView.
        for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(camera.getHolder());
        TextView result = main.findViewById(R.id.validita);
        // Decoding and checking are asynchronous; the wait ends when the validity text for the
        // code that was read arrives.
        Waiting.until(() -> result.getText().toString().startsWith("Mensile"));
        assertEquals("Mensile studenti, valido fino al 30-06-2025", result.getText().toString());
        // The code read from the barcode is also written into the code field.
        assertEquals("2345678", ((TextView) main.findViewById(R.id.editTextCodice)).getText().toString());
        // Clears the property so later tests do not get this picture.
        System.clearProperty("stub.camera.picture");
    }
}
