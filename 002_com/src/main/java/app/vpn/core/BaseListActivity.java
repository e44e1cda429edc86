/*
 * Declares an abstract ListActivity subclass that adds no fields or methods, so its subclasses get
 * plain ListActivity behaviour.
 */
package app.vpn.core;

import android.app.ListActivity;

public abstract class BaseListActivity extends ListActivity {
}
