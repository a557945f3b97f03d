package com.welmetec.launcher.auth;

import java.io.IOException;

/**
 * Excepción de autenticación. Extiende {@link IOException}, así encaja con
 * los métodos que ya la declaran.
 */
public class AuthException extends IOException
{
    public AuthException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying cause, for example the interruption that cancelled a poll.
     */
    public AuthException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
