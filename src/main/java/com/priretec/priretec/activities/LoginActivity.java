/*
 * Signs a member in by handing the trimmed user name and the password, as typed, to a background
 * task. The task's result comes back on the UI thread. There it either fills the shared session
 * and swaps this screen for MemberActivity, or shows an error dialog.
 */
package com.priretec.priretec.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.priretec.priretec.R;
import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.DialogExtensions;
import com.priretec.priretec.extensions.WebService;

/**
 * Sign-in form. A member the service recognises becomes GlobalVariables.me and MemberActivity
 * opens; otherwise an error dialog shows and the form stays.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText txtKullaniciAdi, txtSifre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtKullaniciAdi = findViewById(R.id.txtKullaniciAdi);
        txtSifre = findViewById(R.id.txtSifre);

        findViewById(R.id.btnGiris).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed, so spaces around a password are sent with it.
                // Each click builds and runs a new task, so repeated clicks send repeated
                // requests.
                new CheckIfPatientTask().execute(txtKullaniciAdi.getText().toString().trim(), txtSifre.getText().toString());
            }
        });
    }

    public class CheckIfPatientTask extends AsyncTask<String, Void, WS_Members> {
        @Override
        protected WS_Members doInBackground(String... strings) {
            // Google and Facebook ids are sent empty for a password sign-in.
            return new WebService().checkIfPatient(strings[0], strings[1], "", "");
        }

        @Override
        protected void onPostExecute(WS_Members member) {
            if (member != null) {
                // Both session fields are set before MemberActivity starts, because its onCreate
                // reads GlobalVariables.me for the drawer name and picture.
                GlobalVariables.me = member;
                GlobalVariables.AccessToken = member.AccessToken;

                startActivity(new Intent(LoginActivity.this, MemberActivity.class));
                // Finishing removes the sign-in screen, so back from the member screen does not
                // return to it.
                finish();
            } else {
                new DialogExtensions(LoginActivity.this).showNeutralDialog("Giriş", "Kullanıcı adı veya şifre hatalı. Lütfen tekrar deneyiniz");
            }
        }
    }
}
