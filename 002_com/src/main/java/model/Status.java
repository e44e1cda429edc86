/*
 * Severity of a LogEntry; each constant's label is spelled exactly like its name.
 */
package model;

public enum Status {
    None("None"),
    Success("Success"),
    Warning("Warning"),
    Error("Error");

    private String label;

    Status(String value) {
        label = value;
    }

    public String getLabel() { return label; }
}
