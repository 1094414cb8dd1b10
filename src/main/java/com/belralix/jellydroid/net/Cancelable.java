/*
 * Single-method contract for anything whose ongoing work can be stopped through cancel().
 */
package com.belralix.jellydroid.net;

public interface Cancelable {
    public void cancel();
}
