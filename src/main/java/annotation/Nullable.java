package annotation;

/**
 * Marker annotation.
 */
public @interface Nullable {
}
