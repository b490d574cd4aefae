package account;

/**
 * Whether the app's account session is signed in.
 */
public enum LoginState {
    LOGGED_IN,
    LOGGED_OUT
}
