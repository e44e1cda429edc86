/*
 * HashMap with String keys and values of any type, adding no behavior.
 */
package app.dialog.model;

import java.util.HashMap;

public class ObjectMap extends HashMap<String, Object> {
}
