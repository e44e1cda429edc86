/*
 * Names the two results, OK and Cancel, that a dialog can return.
 */
package app.dialog.model;

public enum DialogResult {
    OK,
    Cancel,
}
