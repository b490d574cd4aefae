/*
 * Owns the encrypted session store and decides at construction whether a saved login survives: a
 * session is kept only when a login state other than LOGGED_OUT, a profile and a token are all
 * present, and otherwise all stored data is wiped. Logout wipes the store and reports the change
 * to an optional listener.
 */
package app.auth;

import android.content.Context;
import android.os.Build;

import profile.ProfileCache;
import com.solritra.murglar.BuildConfig;
import com.solritra.murglar.common.utils.profile.error.ApiException;
import account.LoginState;
import account.UserProfile;
import com.google.gson.Gson;
import mpegts2.DeviceInfo;
import mpegts2.SystemUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class SessionManager {
    /**
     * Matched against a whole string, it accepts 3 to 50 characters drawn from printable ASCII
     * except space, double quote, apostrophe and '@', plus characters U+00C0 to U+017E and basic
     * Cyrillic letters.
     */
    public static final Pattern LOGIN_PATTERN = Pattern.compile("[!#-&(-?A-~\u00c0-\u017e\u0430-\u044f\u0410-\u042f]{3,50}");
    /**
     * Lookaheads require at least one ASCII digit, one lowercase and one uppercase ASCII letter,
     * within a total length of 8 to 32.
     */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,32}");

    private static final String USER_AGENT = buildUserAgent();

    private SessionListener listener;

    private Context context;
    private ContextHolder contextHolder;
    private SecureSessionStore store;
    private ProfileCache profileCache;

    private Gson gson;

    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.contextHolder = new ContextHolder(this.context);
        this.gson = SystemUtils.createGson();
        this.profileCache = new ProfileCache();
        this.store = new SecureSessionStore(gson, context.getApplicationContext());
        restoreSession();
    }

    private static String buildUserAgent() {
        // Locale.US keeps the SDK number in ASCII digits whatever the device locale.
        return String.format(Locale.US, "MurglarAndroid/%s (Android %s; SDK %d; %s; %s %s; %s)", BuildConfig.VERSION_NAME, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.CPU_ABI, Build.MANUFACTURER, Build.MODEL, DeviceInfo.describe());
    }

    private void notifyListener(final LoginState loginState, final ApiException exception, final UserProfile profile) {
        if (listener != null) {
            listener.onSessionChanged(loginState, exception, profile);
        }
    }

    /**
     * Any saved state other than LOGGED_OUT becomes LOGGED_IN when both profile and token decrypt
     * to non-null. Otherwise the store is cleared so partial data does not linger. Decryption
     * errors propagate out of the constructor.
     */
    private void restoreSession() {
        final LoginState currentLoginState = store.getLoginState();
        final UserProfile savedProfile = store.getProfile();
        final String savedSessionToken = store.getSessionToken();
        if (currentLoginState != LoginState.LOGGED_OUT && savedProfile != null && savedSessionToken != null) {
            store.setLoginState(LoginState.LOGGED_IN);
        } else {
            store.clear();
        }
    }

    public void logout() {
        store.clear();
        notifyListener(LoginState.LOGGED_OUT, null, null);
    }

    public interface SessionListener {
        void onSessionChanged(LoginState loginState, ApiException exception, UserProfile profile);
    }
}
