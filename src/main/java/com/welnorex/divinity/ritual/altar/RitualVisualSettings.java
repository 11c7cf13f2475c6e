package com.welnorex.divinity.ritual.altar;

/**
 * No codec is defined here, so neither value has an enforced range.
 */
public record RitualVisualSettings(float screenShakeRadius, float screenShakeStrength) {
}
