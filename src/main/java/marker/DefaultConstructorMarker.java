package marker;

/**
 * Marks the parameter of a synthetic constructor; no instance is ever made.
 */
public final class DefaultConstructorMarker {

    private DefaultConstructorMarker() {
    }
}
