/*
 * Plain public-field holder for host, username, realm and password strings.
 */
package com.cyletra.via.config;

public final class ServerCredentials
{
    public String host;
    public String username;
    public String realm;
    public String password;
}
