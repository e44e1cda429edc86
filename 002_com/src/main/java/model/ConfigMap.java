/*
 * HashMap subclass with raw types and no added members, giving configuration maps a type of their
 * own.
 */
package model;

import java.util.HashMap;

public class ConfigMap extends HashMap {
}
