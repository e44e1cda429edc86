/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.cytalia.via.ui.fragments;

public abstract class ResultBundle {
}
