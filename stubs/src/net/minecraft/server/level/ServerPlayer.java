// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * The fields server, gameMode and inventoryMenu stay null, and every method gives null, false,
 * zero or an empty result or does nothing, unlike the game's player; the constructor only passes
 * its arguments to Player.
 */
public abstract class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server = null;
    public final ServerPlayerGameMode gameMode = null;
    public final InventoryMenu inventoryMenu = null;

    protected ServerPlayer(EntityType<? extends Player> type, ServerLevel level) {
        super(type, level);
    }

    public ServerLevel serverLevel() { return null; }
    public PlayerAdvancements getAdvancements() { return null; }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {}
    public boolean setGameMode(GameType gameMode) { return false; }
    public boolean hasDisconnected() { return false; }
    public void resetSentInfo() {}
    public void refreshTabListName() {}
    public OptionalInt openMenu(@Nullable MenuProvider menu) { return OptionalInt.empty(); }
    public OptionalInt openMenu(@Nullable MenuProvider menu, Consumer<RegistryFriendlyByteBuf> extraData) { return OptionalInt.empty(); }
    public void closeContainer() {}
    public ItemCooldowns getCooldowns() { return null; }
    public void sendSystemMessage(Component message) {}
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public boolean mayBuild() { return false; }
    public boolean mayInteract(Level level, BlockPos pos) { return false; }
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameMode) { return false; }
    public void stopFallFlying() {}
    public void absRotateTo(float yRot, float xRot) {}
    public float getCurrentItemAttackStrengthDelay() { return 0.0F; }
    public ChunkPos chunkPosition() { return null; }
}
