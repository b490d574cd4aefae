package profile;

/**
 * In-memory cache of profile data, kept by the session manager.
 */
public class ProfileCache {
}
