package annotation;

/**
 * Marker annotation.
 */
public @interface NonNull {
}
