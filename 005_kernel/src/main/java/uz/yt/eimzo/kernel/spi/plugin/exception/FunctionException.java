/*
 * A checked exception that carries only a message.
 */
package uz.yt.eimzo.kernel.spi.plugin.exception;

public class FunctionException extends Exception {
    public FunctionException(String message) {
        super(message);
    }
}
