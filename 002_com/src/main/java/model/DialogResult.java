/*
 * Outcome of a dialog, either OK or Cancel, carrying no further data.
 */
package model;

public enum DialogResult {

    OK, Cancel

}
