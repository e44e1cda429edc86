/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.cytalia.via;

public abstract class ViaAbstractBase {
}
