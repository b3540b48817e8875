// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException, unchecked as there.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
