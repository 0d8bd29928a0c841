package com.sysadex.hiveworks.storage;

/** Unchecked wrapper for storage failures. */
public final class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
