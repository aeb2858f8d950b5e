/*
 * Holds the session, the people screen's state and the open page in static fields. Activities,
 * fragments and tests read and write these fields directly. Values last until they are
 * overwritten, until MemberActivity.logOut clears part of them, or until the process ends.
 */
package com.priretec.priretec.classes;

import android.location.Location;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.priretec.priretec.activities.fragments.PeopleFragment;
import com.priretec.priretec.classes.DBLayer.WS_Members;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Static state shared by the screens for the life of the process.
 */
public class GlobalVariables {
    // Ayarlar: SOAP servisinin adresi ve fotoğrafların geldiği sunucu
    public static String webServiceUrl = "https://m.mobileservice.example/WebServices/MobileOperations.asmx";
    /**
     * Server image paths such as ProfileImage are appended to this host. Tests point both
     * addresses at their own service.
     */
    public static String imageHost = "https://m.matchapp.example";

    // Oturum
    public static WS_Members me;
    /**
     * A copy of me.AccessToken, set at sign-in and cleared at log-out.
     */
    public static String AccessToken;
    public static String currentProfilePicture;
    public static Location currentLocation;
    public static GoogleSignInAccount googleSignInAccount;
    public static JSONObject facebookResponse;

    // Kişiler ekranı
    public static ArrayList<WS_Members> People;
    public static WS_Members prevPerson;
    public static PeopleFragment currentPeopleFragment;
    /**
     * A Boolean object that MemberActivity.onBackPressed unboxes in an if, so it must never be set
     * to null.
     */
    public static Boolean goBackToPeopleScene = false;

    // Açık sayfa
    public static String currentUrl;
    public static Fragment currentFragment;
    public static WebView currentFragmentWebView;
    public static WebView currentChildFragmentWebView;
}
