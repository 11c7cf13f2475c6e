package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.welnorex.divinity.ascension.DivineFlight;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Joins divine flight to the server's handling of a player's move packet. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DivineFlightMoveMixin {
    @Shadow public ServerPlayer player;

    /** Skips the "moved too quickly" refusal for a move that the flight allowance covers. */
    @ModifyExpressionValue(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isSingleplayerOwner()Z"))
    private boolean divinity$outruns(boolean owner, ServerboundMovePlayerPacket packet) {
        return owner || DivineFlight.outruns(player,
                packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
    }

    /** Spends the allowance and carves along the move before the player is moved. */
    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void divinity$beforeMove(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        DivineFlight.beforeMove(player,
                packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
    }

    /** Ends the collision-free passage once the move has been handled. */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void divinity$afterMove(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        DivineFlight.afterMove(player);
    }
}
