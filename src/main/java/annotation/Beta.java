/*
 * Memberless marker; lacking @Retention, runtime reflection cannot see it.
 */
package annotation;

public @interface Beta {
}
