/*
 * Holds one shared NamedMarker constant labelled "NULL" with number 1.
 */
package app.state;

import markers.NamedMarker;

public abstract class NullStates {
    public static final NamedMarker NULL = new NamedMarker("NULL", 1);
}
