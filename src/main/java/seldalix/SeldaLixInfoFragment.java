/*
 * Fills the pass information screen with three HTML-formatted strings, one per text view. Each is
 * converted with Html.fromHtml so tags in the string resources show as styled text instead of raw
 * markup.
 */
package seldalix;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.genova.amt.app.R;

public class SeldaLixInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_city_pass_info, container, false);

        Spanned htxt = Html.fromHtml(getString(R.string.citypassinfo_header));
        TextView t = root.findViewById(R.id.txtSeldaLixInfoHeader);
        t.setText(htxt);

        Spanned r1 = Html.fromHtml(getString(R.string.citypassinfo_row1));
        t = root.findViewById(R.id.txtSeldaLixInfoRow1);
        t.setText(r1);

        Spanned r2 = Html.fromHtml(getString(R.string.citypassinfo_row2));
        t = root.findViewById(R.id.txtSeldaLixInfoRow2);
        t.setText(r2);
        // Only the second row gets a link movement method, so only links in that row respond to
        // taps; links in the header or first row would show but not open.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        return root;
    }
}
