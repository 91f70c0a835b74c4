// Stand-in for the Firebase Realtime Database error type (com.google.firebase.database.DatabaseError).
package com.google.firebase.database;

/**
 * The library's getDetails and toException are not provided.
 */
public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
