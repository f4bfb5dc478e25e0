package com.quadalix.impella.avtivitiy;

import android.app.Application;
import android.content.Context;

import com.quadalix.impella.R;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the app context, the analytics tracker, the stored-value keys and the
 * server addresses, which all start from the R.string.server_url setting.
 */
public class Impella extends Application {

    public static final String AUTH_TOKEN = "auth_token";
    public static final String AUTHORIZED = "authorized";
    public static final String User_Name = "user_name";
    public static final String IS_FIRST_TIME_UPDATE = "is_first_time_update";

    public static final String QuadalixUrl = "https://www.quadalix.com";
    public static final String CardiogenicShockUrl = "https://www.cardiogenicshock.com";
    public static final String HeartRecoveryUrl = "https://www.heartrecovery.com";
    public static final String ProtectedPCI = "https://www.protectedpci.com";

    /**
     * Set by the training videos tile, so that the resources section opens the QSV node.
     */
    public static boolean isQSV = false;

    /**
     * ImpellaUrl is the server base that media paths from the content are appended to.
     */
    public static String ImpellaUrl, DataUrl, UserNodeData, UploadData, SignInUrl, SignUpUrl,
            ChangePasswordUrl, ForgotPasswordUrl;

    private static Context context;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImpellaUrl = getString(R.string.server_url);
        DataUrl = ImpellaUrl + "/api/data";
        UserNodeData = ImpellaUrl + "/api/user_nodes";
        UploadData = ImpellaUrl + "/api/upload";
        SignInUrl = ImpellaUrl + "/api/sign_in";
        SignUpUrl = ImpellaUrl + "/api/sign_up";
        ChangePasswordUrl = ImpellaUrl + "/api/change_password";
        ForgotPasswordUrl = ImpellaUrl + "/api/forgot_password";
    }

    public static Context getAppContext() {
        return context;
    }

    public static synchronized Tracker tracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
