/* Stand-in for UMP's FormError (see ConsentServer). */
package com.google.android.ump;

public class FormError {
    /**
     * UMP also defines internal-error and time-out codes.
     */
    public static final int INTERNET_ERROR = 2;
    public static final int INVALID_OPERATION = 3;

    private final int m_errorCode;
    private final String m_message;

    public FormError(int errorCode, String message) {
        m_errorCode = errorCode;
        m_message = message;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public String getMessage() {
        return m_message;
    }
}
