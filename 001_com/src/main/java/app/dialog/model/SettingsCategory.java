/*
 * Lists three settings categories: Controllers, AuthProfiles and Certificates.
 */
package app.dialog.model;

public enum SettingsCategory {
    Controllers,
    AuthProfiles,
    Certificates,
}
