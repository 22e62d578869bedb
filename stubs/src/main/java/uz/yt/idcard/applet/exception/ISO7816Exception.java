/*
 * Stand-in for the maker's ID card applet library.
 */
package uz.yt.idcard.applet.exception;

public class ISO7816Exception extends Exception {
    public ISO7816Exception(String message) {
        super(message);
    }
}
