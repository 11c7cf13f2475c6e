/*
 * Fires the cannon laser from the origin along +x through a test level and checks that it strikes
 * an armour stand once. The level can resolve only the Annihilator's damage type. Its block clip
 * always misses at the line's end point. Its entity query returns the stand only when the queried
 * box meets the stand's box and the caller's filter accepts it. Each hurt call is recorded, and
 * the list must equal one blow worth laserDamage(1) times 1.5.
 */
package com.welnorex.divinity.annihilator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnorex.divinity.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Annihilator's line strikes what it crosses. */
class AnnihilatorFiringTest {

    @Test
    void aBodyAtTheMuzzleIsStruckByTheLine() {
        // A damage-type registry holding one entry, keyed by the Annihilator's damage type
        // location.
        Registry<DamageType> types = new Registry<>(Registries.DAMAGE_TYPE);
        types.register(ModDamageTypes.DIVINIUM_ANNIHILATOR.location(), new DamageType());
        RegistryAccess access = new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                // Only the damage-type key resolves. Any other registry asked for comes back
                // empty.
                return key.equals(Registries.DAMAGE_TYPE) ? Optional.of((Registry<E>) (Registry<?>) types) : Optional.empty();
            }
        };
        // Each damage amount passed to the stand's hurt, in call order.
        List<Float> blows = new ArrayList<>();
        // The body stands 1.2 blocks ahead of the muzzle: outside its own box, inside its box grown
        // by the line's radius, so the line starts within the grown box.
        ArmorStand body = new ArmorStand(null, null) {
            @Override
            public AABB getBoundingBox() {
                // Spans x 0.9 to 1.5, y -0.9 to 0.9 and z -0.3 to 0.3, centred on the +x axis.
                return new AABB(0.9, -0.9, -0.3, 1.5, 0.9, 0.3);
            }

            @Override
            public boolean hurt(DamageSource source, float amount) {
                return blows.add(amount);
            }
        };
        ServerLevel level = new ServerLevel() {
            @Override
            public RegistryAccess registryAccess() {
                return access;
            }

            @Override
            public BlockHitResult clip(ClipContext context) {
                // Missing at the clip's own end point means no block ever cuts the line short.
                return BlockHitResult.miss(context.getTo(), Direction.UP, BlockPos.containing(context.getTo()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
                // The query box must overlap the stand's box and the filter must pass. Otherwise
                // the result is empty, so a query that misses the stand finds nothing.
                return box.intersects(body.getBoundingBox()) && filter.test((T) body) ? List.of((T) body) : List.of();
            }
        };
        // Origin at zero, direction one block along +x, level 1.
        AnnihilatorFiring.cannonLaser(level, Vec3.ZERO, new Vec3(1, 0, 0), null, 1);
        // List equality means exactly one hit. No hit or a second hit fails, as does any other
        // amount.
        assertEquals(List.of(AnnihilatorStats.laserDamage(1) * 1.5F), blows);
    }
}
