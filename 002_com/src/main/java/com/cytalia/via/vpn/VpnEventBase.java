/*
 * Abstract class with no members, serving only as a common supertype.
 */
package com.cytalia.via.vpn;

public abstract class VpnEventBase {
}
