/*
 * A mutable float box that lets several objects share one changing value.
 */
package unnamed;

public final class FloatHolder {
    public float value;
}
