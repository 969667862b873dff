package annotation;

/**
 * Marker annotation.
 */
public @interface Beta {
}
