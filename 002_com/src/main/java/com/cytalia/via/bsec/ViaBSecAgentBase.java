/*
 * Empty abstract base class; it declares no members for subclasses to inherit.
 */
package com.cytalia.via.bsec;

public abstract class ViaBSecAgentBase {
}
