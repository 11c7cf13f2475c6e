package com.welnorex.divinity.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Cancels chorus fruit and ender-entity teleports that would land inside an End Vault piece's
 * interior, unless the entity is already inside that same interior.
 */
public final class EndVaultProtection {
    /** The End Vault structure key. */
    public static final ResourceKey<Structure> END_VAULT =
            ResourceKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("divinity", "endvault"));

    private EndVaultProtection() {
    }

    public static void register() {
        // There is no guard: each call adds both listeners again.
        NeoForge.EVENT_BUS.addListener(EndVaultProtection::onChorusFruit);
        NeoForge.EVENT_BUS.addListener(EndVaultProtection::onEnderEntity);
    }

    /** Refuse a chorus fruit teleport into a vault interior. */
    private static void onChorusFruit(EntityTeleportEvent.ChorusFruit event) {
        if (intoVault(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** Refuse an ender-entity teleport into a vault interior. */
    private static void onEnderEntity(EntityTeleportEvent.EnderEntity event) {
        if (intoVault(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** True when the target lies in a vault interior that the entity is not already inside. */
    private static boolean intoVault(Entity entity, Vec3 target) {
        // Entities on a client level are never blocked, since structure starts are only looked up
        // on the server level.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // containing floors the target, so x = -0.5 checks block -1, not block 0.
        BoundingBox destination = interiorAt(level, BlockPos.containing(target));
        // With no vault interior at the target, the teleport is left alone whatever the entity's
        // own position.
        if (destination == null) return false; // not teleporting into a vault at all
        BoundingBox current = interiorAt(level, entity.blockPosition());
        // Moving within the same interior is allowed.
        return current == null || !current.equals(destination);
    }

    /**
     * The interior of the End Vault piece containing {@code pos}: the piece's box inset by 2 blocks
     * horizontally and 1 vertically. {@code null} when {@code pos} is unloaded or in no such interior.
     */
    private static BoundingBox interiorAt(ServerLevel level, BlockPos pos) {
        // Never load a chunk for this check.
        if (!level.isLoaded(pos)) return null;
        // An invalid start comes back when no End Vault piece covers pos.
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, holder -> holder.is(END_VAULT));
        if (!start.isValid()) return null;
        // The first piece whose inset box holds pos wins; a position only in a piece's walls
        // yields null.
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            // A piece spanning X 0 to 20 and Y 0 to 10 gives an interior of X 2 to 18 and Y 1 to
            // 9.
            BoundingBox inner = new BoundingBox(box.minX() + 2, box.minY() + 1, box.minZ() + 2,
                    box.maxX() - 2, box.maxY() - 1, box.maxZ() - 2);
            // The returned box is compared with equals in intoVault, so two positions inside one
            // piece's interior match.
            if (inner.isInside(pos)) return inner;
        }
        return null;
    }

}
