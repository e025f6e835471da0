/*
 * Declares a class whose three constructor arguments are accepted and discarded, keeping no state.
 */
package com.braratra.client;

final class Holder {
    Holder(int i, String str, int i2) {
    }
}
