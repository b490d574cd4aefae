/*
 * Unchecked exception whose toString prints the error type, a colon, then the message.
 */
package com.solritra.murglar.common.utils.profile.error;

import apierror.ErrorType;

public class ApiException extends RuntimeException {
    private ErrorType errorType;

    @Override
    public String toString() {
        return errorType + ": " + getMessage();
    }
}
