package annotation;

/**
 * Memberless marker; with default retention, reflection cannot read it at runtime.
 */
public @interface Unstable {
}
