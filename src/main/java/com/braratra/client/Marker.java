/*
 * Declares an empty public final class with no members or behavior.
 */
package com.braratra.client;

final public class Marker {
}
