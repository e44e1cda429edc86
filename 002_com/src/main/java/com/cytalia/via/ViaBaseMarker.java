/*
 * Empty abstract base type with no members, state or behavior.
 */
package com.cytalia.via;

public abstract class ViaBaseMarker {
}
