/*
 * Support screen shown as a dialog fragment: a map with one fixed marker beside a contact form
 * filled in from the signed-in member. Sending checks the form, swaps it for a loading view, posts
 * the message through WebService on a background thread, then restores the form and shows a result
 * dialog. The send button is wired only when GlobalVariables.me is set.
 */
package com.priretec.priretec.activities.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.priretec.priretec.R;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.DialogExtensions;
import com.priretec.priretec.extensions.StringOperations;
import com.priretec.priretec.extensions.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class SupportFragment extends DialogFragment implements OnMapReadyCallback {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View currentView;

    public SupportFragment() {
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    /**
     * Unlike the no-argument overload, this one stores the section number in the arguments and
     * clears currentFragmentWebView.
     */
    public static SupportFragment newInstance(int sectionNumber) {
        SupportFragment fragment = new SupportFragment();
        Bundle args = new Bundle();

        GlobalVariables.currentFragmentWebView = null;

        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalVariables.currentFragment = null;

        currentView = inflater.inflate(R.layout.fragment_support, container, false);
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        final View loading = currentView.findViewById(R.id.loading);
        final View iletisimFormu = currentView.findViewById(R.id.iletisimFormu);
        Button button = currentView.findViewById(R.id.btnGonder);
        final EditText nameField = currentView.findViewById(R.id.txtAd);
        final EditText emailField = currentView.findViewById(R.id.txtEposta);
        final EditText txtMesaj = currentView.findViewById(R.id.txtMesaj);

        loading.setVisibility(View.GONE);
        iletisimFormu.setVisibility(View.VISIBLE);

        // Without a signed-in member the fields stay empty and the button has no listener, so
        // tapping it does nothing.
        if (GlobalVariables.me != null) {
            nameField.setText(GlobalVariables.me.Name);
            emailField.setText(GlobalVariables.me.Email);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkForm()) {
                        loading.setVisibility(View.VISIBLE);
                        iletisimFormu.setVisibility(View.GONE);

                        // The network call runs in the background, and onPostExecute restores the
                        // form on the UI thread.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                WebService webService = new WebService();

                                return webService.sendContactMessage(nameField.getText().toString(), emailField.getText().toString(), txtMesaj.getText().toString());
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                loading.setVisibility(View.GONE);
                                iletisimFormu.setVisibility(View.VISIBLE);

                                DialogExtensions ds = new DialogExtensions(getLifecycleActivity());

                                // A failed call (null) or a refused message (false) is an error.
                                if (!Boolean.TRUE.equals(result)) {
                                    ds.showNeutralDialog(getString(R.string.iletisimFormu), "Formunuz iletilirken hata oluştu. Lütfen tekrar deneyiniz");
                                } else {
                                    ds.showNeutralDialog(getString(R.string.iletisimFormu), getString(R.string.iletisimFormuBasari));
                                    // Only the message is cleared, and only on success, so a
                                    // failed message can be sent again and name and email stay
                                    // filled in.
                                    txtMesaj.setText("");
                                }
                            }
                        }.execute();
                    }
                }
            });
        }

        return currentView;
    }

    /**
     * Checks all three fields and marks each bad one with an empty error. Focus goes to the last
     * bad field found, so the message field wins over email and email over name. Returns true only
     * when none failed.
     */
    private boolean checkForm() {
        EditText txtAd = currentView.findViewById(R.id.txtAd);
        EditText txtEposta = currentView.findViewById(R.id.txtEposta);
        EditText txtMesaj = currentView.findViewById(R.id.txtMesaj);

        View focusView = null;

        if (StringOperations.checkIfEmpty(txtAd.getText())) {
            txtAd.setError("");
            focusView = txtAd;
        }

        // The email must be present and also pass isEmailValid.
        if (TextUtils.isEmpty(txtEposta.getText().toString()) || !StringOperations.isEmailValid(txtEposta.getText().toString())) {
            txtEposta.setError("");
            focusView = txtEposta;
        }

        if (StringOperations.checkIfEmpty(txtMesaj.getText())) {
            txtMesaj.setError("");
            focusView = txtMesaj;
        }

        if (focusView != null) {
            focusView.requestFocus();

            return false;
        }

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Puts one titled marker at a fixed coordinate and centres the camera there at zoom 14,
        // with zoom, scroll and tilt gestures enabled.
        LatLng adaMerkez = new LatLng(41.109704, 29.0200833);
        googleMap.addMarker(new MarkerOptions().position(adaMerkez).title("Sample Matchmaker"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(adaMerkez, 14));

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
    }
}
