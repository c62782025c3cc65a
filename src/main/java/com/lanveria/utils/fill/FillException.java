/*
 * Checked exception FillString throws when a {name} in the pattern has no value.
 */
package com.lanveria.utils.fill;

public class FillException extends Exception {

    public FillException(String message) {
        super(message);
    }
}
