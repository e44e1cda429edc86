/*
 * HashMap from String keys to String values, adding no behavior.
 */
package app.dialog.model;

import java.util.HashMap;

public class StringMap extends HashMap<String, String> {
}
