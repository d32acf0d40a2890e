/*
 * Shows an information page for the ILA fare scheme with two tappable cards, each opening a web
 * page in an external browser. onCreateView inflates the layout, sets the shared section title
 * through the application object, fills the header and registers the fragment itself as click
 * listener on both cards. onClick then routes each tap by view id.
 */
package app.ila;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.like.LikeButton;

import it.genova.amt.app.R;
import it.genova.amt.app.vars.GlobalVars;

public class IlaFragment extends Fragment implements View.OnClickListener{

    @Override
    public void onClick(View view) {
        // Only the two card views get this fragment as listener, so any other id falls through the
        // switch and does nothing.
        switch(view.getId()){
            case R.id.cardViewInformazioniILA:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit-company.example/tariffe/progetto-ila/")));
                break;
            case R.id.cardViewPortaleILA:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ila.transit-company.example")));
                break;
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_ila, container, false);
        // set the required graphical element for this page
        try{
            ((GlobalVars)requireActivity().getApplication()).setSectionTitle(getString(R.string.menu_titoli_di_viaggio));
        }
        catch (NullPointerException e){
            // If setting the section title throws, the bare inflated view is returned and the
            // header, name and card listeners below are never set, so taps on the cards do
            // nothing.
            return view;
        }
        ImageView image = view.findViewById(R.id.imageViewHeader);
        image.setImageResource(R.drawable.header_ila);
        ImageView icon = view.findViewById(R.id.iconBar);
        icon.setImageResource(R.drawable.ic_biglietto);

        TextView nome = view.findViewById(R.id.nome);
        nome.setText(R.string.ila);
        LikeButton likeButton = view.findViewById(R.id.addPreferiti);
        // INVISIBLE rather than GONE hides the favourite button on this page while keeping its
        // space in the header layout.
        likeButton.setVisibility(View.INVISIBLE);

        CardView info = view.findViewById(R.id.cardViewInformazioniILA);
        info.setOnClickListener(this);
        CardView portale = view.findViewById(R.id.cardViewPortaleILA);
        portale.setOnClickListener(this);

        return view;
    }
}
