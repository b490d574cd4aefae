package account;

/**
 * The signed-in user's profile, stored as JSON by the session store.
 */
public class UserProfile {
}
