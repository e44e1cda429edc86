/*
 * Reports a malformed VIA or PPK config; every constructor ends in the message-and-cause one, and
 * without a message the default text is used.
 */
package com.cytalia.via.config;

import com.cytalia.via.AppException;

public final class InvalidConfigException extends AppException {
    public InvalidConfigException() {
        this((Throwable) null);
    }

    public InvalidConfigException(String message) {
        this(message, null);
    }

    public InvalidConfigException(Throwable cause) {
        this("Invalid VIA config format", cause);
    }

    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
