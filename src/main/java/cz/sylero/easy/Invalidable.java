/*
 * Single-method contract for objects that can be told to invalidate themselves.
 */
package cz.sylero.easy;

public interface Invalidable {
    public void invalidate();
}
