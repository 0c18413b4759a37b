package markers;

/** A named marker constant; NullStates.NULL is one. */
public final class NamedMarker {
    public final String name;
    public final int ordinal;

    public NamedMarker(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }
}
