// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reduction);
}
