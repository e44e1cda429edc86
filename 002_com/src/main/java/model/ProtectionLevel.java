/*
 * Two protection states, each with a display label spelled like its constant.
 */
package model;

public enum ProtectionLevel {
    Protected("Protected"),
    UnProtected("UnProtected");

    private String label;

    ProtectionLevel(String value) {
        label = value;
    }

    public String getLabel() {
        return label;
    }
}
