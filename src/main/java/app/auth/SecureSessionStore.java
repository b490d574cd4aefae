/*
 * Persists a session token, a credential, a user profile and a login state in a private
 * SharedPreferences file, passing all but the login state through a symmetric cipher whose key is
 * a digest computed once at class load. Encrypted values are stored as Base64 text behind a
 * version prefix. The constructor first encrypts any value stored as plain text, then re-encrypts
 * any value still carrying the older prefix, which was encrypted with key material built from the
 * device's Android ID. The cipher, algorithm, charset, prefix, key and file names are all built at
 * runtime from byte arrays.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solritra.murglar.common.app.MurglarApplication;

import account.LoginState;
import account.UserProfile;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import mpegts2.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureSessionStore {

    /**
     * Transformation passed to Cipher.getInstance by both crypt and decryptLegacy.
     */
    private static final String cipherTransformation = cipherTransformationName();
    private static final String keyAlgorithm = keyAlgorithmName();
    /**
     * Static fields initialize in textual order, and deriveKey reads this charset, so it must stay
     * declared above encryptionKey.
     */
    private static final String charset = charsetName();
    /**
     * Prefix of values in the older format; decryptLegacy cuts exactly this many characters before
     * Base64 decoding.
     */
    private static final String encryptedPrefix = versionPrefixName();
    /**
     * The older prefix with "2" in front; crypt adds it on encryption and strips its length on
     * decryption, and both migration passes test for it to recognize current values.
     */
    private static final String versionPrefix = "2" + versionPrefixName();
    /**
     * Fixed 16-byte IV used by crypt in both directions, so decryption always uses the IV that
     * encryption used.
     */
    private static final byte[] zeroIv = new byte[16];
    /**
     * Computed once at class load by deriveKey from a constant seed, so it does not depend on the
     * device, unlike the key material in decryptLegacy.
     */
    private static final byte[] encryptionKey = deriveKey();

    /**
     * Preference keys; the login state is stored as plain text, while the profile, token and
     * credential go through crypt.
     */
    private static final String profileKey = profileKeyName();
    private static final String loginStateKey = loginStateKeyName();
    private static final String credentialKey = credentialKeyName();
    private static final String secondaryKey = secondaryKeyName();
    private static final String sessionTokenKey = sessionTokenKeyName();

    private Gson gson;
    private Context context;

    /**
     * Both migration passes run before the constructor returns, so the getters only meet
     * current-format values or null. The order matters: if decryptStoredValues ran first, it would
     * hand plain text to decryptLegacy, which would throw.
     */
    public SecureSessionStore(Gson gson, Context context) {
        this.gson = gson;
        this.context = context;
        migratePlainValues();
        decryptStoredValues();
    }

    private static String loginStateKeyName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                // Each int literal is cast to byte, keeping only its low 8 bits, and new String
                // decodes those bytes with the platform default charset; every name builder below
                // works the same way.
                byte[] buf = {(byte) 15826291, (byte) 6958708, (byte) 886113, (byte) 23412, (byte) 6501};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    /**
     * Builds the charset name used for every string/byte conversion in this class.
     */
    private static String charsetName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 483858773, (byte) 436564, (byte) 910918, (byte) 7016493, (byte) 8495160};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String profileKeyName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 52085, (byte) 424969075, (byte) 101, (byte) 67655794};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String keyAlgorithmName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 72488257, (byte) 5497925, (byte) 30377043};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    /**
     * Builds the transformation string for Cipher.getInstance.
     */
    private static String cipherTransformationName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 38125377, (byte) 322117, (byte) 1570770771, (byte) 815, (byte) 31299,
                        (byte) 1481538, (byte) 579, (byte) 86246191, (byte) 80, (byte) 3659, (byte) 1536323,
                        (byte) 1096531, (byte) 12602421, (byte) 96080, (byte) 9800801, (byte) 1124, (byte) 104686948,
                        (byte) 382825, (byte) 248430, (byte) 84839};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String credentialKeyName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 252769, (byte) 53603, (byte) 41431907, (byte) 26115173, (byte) 27251, (byte) 1651,
                        (byte) 24599597, (byte) 303943540, (byte) 3183, (byte) 262250603, (byte) 357, (byte) 64073838};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String secondaryKeyName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 363786337, (byte) 15985251, (byte) 168547, (byte) 50418533, (byte) 3642227,
                        (byte) 47474291, (byte) 45, (byte) 2676, (byte) 1135, (byte) 6251, (byte) 1381,
                        (byte) 332895854, (byte) 393968429, (byte) 101, (byte) 200821368, (byte) 3952, (byte) 361,
                        (byte) 114, (byte) 97, (byte) 116, (byte) 249193, (byte) 7023, (byte) 5400430};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    /**
     * Reverses the older format: the key material is the device's Android ID forced to 16
     * characters by padToLength and encoded with charset, and the older prefix is cut off before
     * Base64 decoding. Any failure is rethrown as RuntimeException, so a value that cannot be
     * decrypted makes the constructor throw.
     */
    private String decryptLegacy(String data) {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            byte[] buf = padToLength(SystemUtils.getAndroidId(MurglarApplication.getContext().getContentResolver())).getBytes(charset);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(buf, keyAlgorithm), new IvParameterSpec(buf));
            return new String(cipher.doFinal(Base64.decode(data.substring(encryptedPrefix.length()), Base64.DEFAULT)), charset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared worker for both directions. On decrypt it drops versionPrefix.length() leading
     * characters without checking that they match, Base64-decodes the rest and decodes the
     * plaintext with charset. On encrypt it encodes with charset, Base64-encodes the ciphertext
     * and prepends versionPrefix. Null in gives null out, which the getters rely on for missing
     * entries.
     */
    private String crypt(String string, boolean decrypt) {
        if (string == null) {
            return null;
        } else {
            try {
                // A new Cipher is made on every call because Cipher instances hold state and are
                // not meant to be shared between threads.
                Cipher cipher = Cipher.getInstance(cipherTransformation);
                cipher.init((decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE), new SecretKeySpec(encryptionKey, keyAlgorithm), new IvParameterSpec(zeroIv));
                if (decrypt) {
                    string = string.substring(versionPrefix.length());
                }
                byte[] buf = decrypt ? Base64.decode(string, Base64.DEFAULT) : string.getBytes(charset);
                byte[] cipherBytes = cipher.doFinal(buf);

                if (decrypt) {
                    return new String(cipherBytes, charset);
                } else {
                    // Base64.DEFAULT inserts line breaks, including a trailing newline;
                    // Base64.decode with DEFAULT accepts them, so the stored text round-trips.
                    string = Base64.encodeToString(cipherBytes, Base64.DEFAULT);
                    return versionPrefix + string;
                }
            } catch (Exception e) {
                // Any exception, such as malformed Base64 or a failed doFinal, reaches the caller
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Source of both prefixes; it runs twice during static initialization.
     */
    private static String versionPrefixName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 101, (byte) 1961582, (byte) 5219};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    // Re-encrypts values still stored with the legacy device-bound key
    private void decryptStoredValues() {
        String storedToken = getPrefs().getString(sessionTokenKey, null);
        // After migratePlainValues has run, a value lacking versionPrefix is taken to be in the
        // older format; the setter stores it again under the current key, replacing the old entry.
        if (storedToken != null && !storedToken.startsWith(versionPrefix)) {
            setSessionToken(decryptLegacy(storedToken));
        }

        String storedCredential = getPrefs().getString(credentialKey, null);
        if (storedCredential != null && !storedCredential.startsWith(versionPrefix)) {
            setCredential(decryptLegacy(storedCredential));
        }

        String storedProfile = getPrefs().getString(profileKey, null);
        if (storedProfile != null && !storedProfile.startsWith(versionPrefix)) {
            // The profile is parsed into UserProfile and serialized again by setProfile, so the
            // stored JSON may differ textually from the old plaintext.
            setProfile(gson.fromJson(decryptLegacy(storedProfile), UserProfile.class));
        }
    }

    // Encrypts values that were stored without any prefix
    private void migratePlainValues() {
        String storedToken = getPrefs().getString(sessionTokenKey, null);
        // Both prefixes are checked, so values in the older format are left for
        // decryptStoredValues and current ciphertext is not encrypted twice.
        if (storedToken != null && !storedToken.startsWith(encryptedPrefix) && !storedToken.startsWith(versionPrefix)) {
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // decryptStoredValues, which runs next, already sees the rewritten value.
            setSessionToken(storedToken);
        }

        String storedCredential = getPrefs().getString(credentialKey, null);
        if (storedCredential != null && !storedCredential.startsWith(encryptedPrefix) && !storedCredential.startsWith(versionPrefix)) {
            setCredential(storedCredential);
        }

        String storedProfile = getPrefs().getString(profileKey, null);
        if (storedProfile != null && !storedProfile.startsWith(encryptedPrefix) && !storedProfile.startsWith(versionPrefix)) {
            // The plain profile text goes through Gson both ways; text that is not valid JSON
            // makes fromJson throw.
            setProfile(gson.fromJson(storedProfile, UserProfile.class));
        }
    }

    /**
     * Hashes digestSeed, encoded with charset, using the algorithm from digestAlgorithmName, and
     * the whole digest becomes the key, so its length is the digest's output length. A missing
     * charset or algorithm throws here, which stops class initialization.
     */
    private static byte[] deriveKey() {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithmName());
            messageDigest.update(digestSeed().getBytes(charset));
            return messageDigest.digest();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String digestSeed() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 2097135, (byte) 524272, (byte) 32744, (byte) 8388578, (byte) 1048549, (byte) 4082,
                        (byte) 106544160, (byte) 134217713, (byte) 4082, (byte) 8168, (byte) 491, (byte) 8171,
                        (byte) 997, (byte) 262128, (byte) 131040, (byte) 8388588};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    /**
     * Forces the Android ID to exactly 16 characters by left-padding shorter values with '0' and
     * truncating longer ones. For example, "abc123" becomes "0000000000abc123" (ten zeros), and a
     * 20-character ID keeps its first 16. A null ID throws NullPointerException at the length
     * check.
     */
    private static String padToLength(String value) {
        if (value.length() < 16) {
            return StringUtils.leftPad(value, 16, '0');
        }
        return value.length() > 16 ? value.substring(0, 16) : value;
    }

    /**
     * Builds the name of the private preferences file; getPrefs rebuilds it on each call.
     */
    private static String prefsFileName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 40438128, (byte) 1584754, (byte) 160695407, (byte) 1638, (byte) 105, (byte) 3576428,
                        (byte) 106597, (byte) 45, (byte) 9282669, (byte) 97, (byte) 4275566, (byte) 3715425,
                        (byte) 253799, (byte) 89445, (byte) 4538226};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String sessionTokenKeyName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 882, (byte) 869, (byte) 102, (byte) 7794, (byte) 51813, (byte) 179059,
                        (byte) 1479945064, (byte) 1837, (byte) 116, (byte) 879, (byte) 265323, (byte) 12645,
                        (byte) 41838};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private static String digestAlgorithmName() {
        Object obj = new Object() {
            @Override
            public String toString() {
                byte[] buf = {(byte) 602195, (byte) 866888, (byte) 427435841, (byte) 26925, (byte) 61272882,
                        (byte) 71379509, (byte) 122934};
                return new String(buf);
            }
        };
        return obj.toString();
    }

    private String decryptString(String string) {
        return crypt(string, true);
    }

    private String encryptString(String string) {
        return crypt(string, false);
    }

    /**
     * Android caches SharedPreferences per file name, so repeated calls share one instance and its
     * pending writes.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsFileName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no token is stored.
     */
    public String getSessionToken() {
        return decryptString(getPrefs().getString(sessionTokenKey, null));
    }

    /**
     * A missing entry reads as LOGGED_OUT; a stored name that matches no LoginState constant makes
     * valueOf throw IllegalArgumentException.
     */
    public LoginState getLoginState() {
        return LoginState.valueOf(getPrefs().getString(loginStateKey, LoginState.LOGGED_OUT.name()));
    }

    /**
     * Returns null when no profile is stored, because Gson returns null for null JSON input.
     */
    public UserProfile getProfile() {
        return gson.fromJson(decryptString(getPrefs().getString(profileKey, null)), UserProfile.class);
    }

    /**
     * Removes every entry in the file, including the unencrypted login state.
     */
    public void clear() {
        getPrefs().edit().clear().apply();
    }

    /**
     * Passing null stores nothing and removes the entry, because crypt returns null and putString
     * with null acts as remove.
     */
    public void setCredential(String string) {
        getPrefs().edit().putString(credentialKey, encryptString(string)).apply();
    }

    public void setSessionToken(String string) {
        getPrefs().edit().putString(sessionTokenKey, encryptString(string)).apply();
    }

    /**
     * Stored by enum name without encryption, so renaming a LoginState constant makes
     * getLoginState throw on existing data.
     */
    public void setLoginState(LoginState loginState) {
        getPrefs().edit().putString(loginStateKey, loginState.name()).apply();
    }

    /**
     * Serializes to JSON before encryption; a null profile becomes the JSON text null, which
     * getProfile reads back as null.
     */
    public void setProfile(UserProfile userProfile) {
        getPrefs().edit().putString(profileKey, encryptString(gson.toJson(userProfile))).apply();
    }
}
