/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package app.net;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
