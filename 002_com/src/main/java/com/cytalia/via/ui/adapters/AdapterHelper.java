/*
 * Empty abstract class; it declares no members for subclasses to use.
 */
package com.cytalia.via.ui.adapters;

abstract public class AdapterHelper {
}
