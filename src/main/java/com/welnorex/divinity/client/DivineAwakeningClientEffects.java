/*
 * Holds no members; its private constructor blocks instantiation.
 */
package com.welnorex.divinity.client;

public final class DivineAwakeningClientEffects {
    private DivineAwakeningClientEffects() {
    }
}
