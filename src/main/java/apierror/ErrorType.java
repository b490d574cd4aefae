package apierror;

/**
 * The kind of failure an account API call reports.
 */
public enum ErrorType {
}
