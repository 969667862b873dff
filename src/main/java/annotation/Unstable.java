package annotation;

/**
 * Marker annotation.
 */
public @interface Unstable {
}
