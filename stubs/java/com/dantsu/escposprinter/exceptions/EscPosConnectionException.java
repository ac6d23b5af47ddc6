/*
 * Stand-in for the ESC/POS printer library's exception of the same name (the library is not
 * served by any registry reachable here): thrown when the printer can't be reached or written to.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
