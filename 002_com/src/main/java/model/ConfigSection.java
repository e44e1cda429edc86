/*
 * Lists the three configuration section keys: Controllers, AuthProfiles and Certificates.
 */
package model;

public enum ConfigSection {
    Controllers, AuthProfiles, Certificates
}
