/*
 * Four status levels, each with fixed text identical to its constant name.
 */
package app.dialog.model;

public enum Status {
    None("None"),
    Success("Success"),
    Warning("Warning"),
    Error("Error");

    private Status(String text) {
        this.text = text;
    }

    private String text;

    public String getText() {
        return text;
    }
}
