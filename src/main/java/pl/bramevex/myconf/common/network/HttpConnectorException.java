/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package pl.bramevex.myconf.common.network;

public class HttpConnectorException extends RuntimeException {

    /**
     * @param message - info message
     */
    public HttpConnectorException(String message) {
        super(message);
    }
}
