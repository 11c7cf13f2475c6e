/*
 * Wires every custom network payload to its handler when NeoForge asks for payload registrations.
 * register adds registerPayloads as a listener on the mod event bus, and NeoForge later fires
 * RegisterPayloadHandlersEvent, whose registrar binds each payload's TYPE and STREAM_CODEC to a
 * handler lambda. Client-bound payloads hand the decoded record to a client-side effect or state
 * class. Server-bound payloads first confirm the sender is a ServerPlayer and then pass the
 * record's fields to the matching gameplay class. No state is kept here, but register must run
 * before the event is posted.
 */
package com.welnorex.divinity.network;

import com.welnorex.divinity.amplification.AncientAwakeningEvents;
import com.welnorex.divinity.amplification.AwakeningAbilities;
import com.welnorex.divinity.annihilator.AnnihilatorControls;
import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.ascension.DivineFlight;
import com.welnorex.divinity.client.BehemothClient;
import com.welnorex.divinity.client.BehemothVomitFx;
import com.welnorex.divinity.client.ClientAmplificationFx;
import com.welnorex.divinity.client.ClientAnnihilatorFx;
import com.welnorex.divinity.client.ClientAwakeningWheel;
import com.welnorex.divinity.client.ClientCreeperFx;
import com.welnorex.divinity.client.ClientDivineEnchantFx;
import com.welnorex.divinity.client.ClientDivineFlightFx;
import com.welnorex.divinity.client.ClientEnderFx;
import com.welnorex.divinity.client.ClientFaith;
import com.welnorex.divinity.client.ClientGolemFx;
import com.welnorex.divinity.client.ClientMiracleFx;
import com.welnorex.divinity.client.ClientVoidGuardianFx;
import com.welnorex.divinity.client.ClientWardenFx;
import com.welnorex.divinity.client.ClientWhiteNova;
import com.welnorex.divinity.client.HypercubeBeaconClient;
import com.welnorex.divinity.client.PanoptesClient;
import com.welnorex.divinity.client.PanoptesVisionOverlay;
import com.welnorex.divinity.client.StolenGazeClient;
import com.welnorex.divinity.enchantment.ArrowTsunamiEvents;
import com.welnorex.divinity.enchantment.DivineAbilityEvents;
import com.welnorex.divinity.enchantment.DivineChargedAttackEvents;
import com.welnorex.divinity.enchantment.DivineKnockbackEvents;
import com.welnorex.divinity.miracle.CreationPalette;
import com.welnorex.divinity.miracle.DivineMiracles;
import com.welnorex.divinity.miracle.Shaping;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Central registration point for all network payloads.
 *
 * Side direction matters on NeoForge: a payload must be registered with either
 * {@code playToClient} (server -> client, handler runs on the client) or {@code
 * playToServer} (client -> server, handler runs on the server). Each registration
 * wires a payload type to its handler.
 */
public final class ModNetworking {
    /**
     * The constructor is private and empty, so the class is never instantiated and serves only as
     * a holder for the static registration methods.
     */
    private ModNetworking() {
    }

    /**
     * Must receive the mod's own event bus, because RegisterPayloadHandlersEvent is posted there;
     * calling it twice would add the listener twice.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ModNetworking::registerPayloads);
    }

    /**
     * Each call below pairs a payload TYPE with its STREAM_CODEC, which encodes and decodes it,
     * and with a handler that receives the decoded payload and an IPayloadContext.
     */
    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the network version shared by every payload registered
        // through this registrar; NeoForge compares it between client and server when they
        // connect.
        final PayloadRegistrar registrar = event.registrar("62");

        // Most client-bound handlers ignore the context and pass the whole decoded record on, so
        // the receiving class reads its fields. White Nova uses two payload types that route to
        // different methods of the same client class.
        registrar.playToClient(WhiteNovaFxPayload.TYPE, WhiteNovaFxPayload.STREAM_CODEC, (payload, context) -> ClientWhiteNova.handle(payload));
        registrar.playToClient(WhiteNovaBirthPayload.TYPE, WhiteNovaBirthPayload.STREAM_CODEC, (payload, context) -> ClientWhiteNova.born(payload));
        registrar.playToClient(PanoptesHazardsPayload.TYPE, PanoptesHazardsPayload.STREAM_CODEC, (payload, context) -> PanoptesClient.handleHazards(payload));
        registrar.playToClient(PanoptesScreenPayload.TYPE, PanoptesScreenPayload.STREAM_CODEC, (payload, context) -> PanoptesClient.handleScreen(payload));
        registrar.playToClient(AncientCreeperFxPayload.TYPE, AncientCreeperFxPayload.STREAM_CODEC, (payload, context) -> ClientCreeperFx.handle(payload));
        registrar.playToClient(AncientEnderFxPayload.TYPE, AncientEnderFxPayload.STREAM_CODEC, (payload, context) -> ClientEnderFx.handle(payload));
        registrar.playToClient(AncientGolemFxPayload.TYPE, AncientGolemFxPayload.STREAM_CODEC, (payload, context) -> ClientGolemFx.handle(payload));
        registrar.playToClient(AncientWardenFxPayload.TYPE, AncientWardenFxPayload.STREAM_CODEC, (payload, context) -> ClientWardenFx.handle(payload));
        registrar.playToClient(VoidGuardianFxPayload.TYPE, VoidGuardianFxPayload.STREAM_CODEC, (payload, context) -> ClientVoidGuardianFx.handle(payload));
        registrar.playToClient(DivineEnchantFxPayload.TYPE, DivineEnchantFxPayload.STREAM_CODEC, (payload, context) -> ClientDivineEnchantFx.handle(payload));
        registrar.playToClient(AmplificationFxPayload.TYPE, AmplificationFxPayload.STREAM_CODEC, (payload, context) -> ClientAmplificationFx.handle(payload));
        registrar.playToClient(AnnihilatorFxPayload.TYPE, AnnihilatorFxPayload.STREAM_CODEC, (payload, context) -> ClientAnnihilatorFx.handle(payload));
        // Only the record's first() value reaches the overlay; any other field of
        // PanoptesVisionPayload is not read here.
        registrar.playToClient(PanoptesVisionPayload.TYPE, PanoptesVisionPayload.STREAM_CODEC,
                (payload, context) -> PanoptesVisionOverlay.start(payload.first()));
        // Pushes the local player by adding x, y and z to its current delta movement instead of
        // replacing it. Delta movement is in blocks per tick, so a payload of (0, 0.5, 0) adds
        // half a block per tick upward on top of whatever motion the player already has.
        registrar.playToClient(PanoptesPullPayload.TYPE, PanoptesPullPayload.STREAM_CODEC,
                (payload, context) -> context.player().addDeltaMovement(new Vec3(payload.x(), payload.y(), payload.z())));
        registrar.playToClient(StolenGazePayload.TYPE, StolenGazePayload.STREAM_CODEC, (payload, context) -> StolenGazeClient.handle(payload));
        registrar.playToClient(HypercubeBeaconPayload.TYPE, HypercubeBeaconPayload.STREAM_CODEC, (payload, context) -> HypercubeBeaconClient.handle(payload));
        registrar.playToClient(BehemothStatePayload.TYPE, BehemothStatePayload.STREAM_CODEC, (payload, context) -> BehemothClient.handle(payload));
        registrar.playToClient(BehemothVomitPayload.TYPE, BehemothVomitPayload.STREAM_CODEC, (payload, context) -> BehemothVomitFx.handle(payload));
        registrar.playToClient(AwakeningCooldownPayload.TYPE, AwakeningCooldownPayload.STREAM_CODEC,
                (payload, context) -> ClientAwakeningWheel.onCooldown(payload));

        // Every server-bound handler follows this pattern. Here context.player() is the client
        // that sent the packet, and the pattern match both filters for a ServerPlayer and binds it
        // for the call. Slot and step are passed to select unchanged, with no range check in this
        // handler.
        registrar.playToServer(AbilitySelectPayload.TYPE, AbilitySelectPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    // Server-side handlers only act for a server player.
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineAbilityEvents.select(serverPlayer, payload.slot(), payload.step());
                    }
                });

        // Hand and mode come straight from the client, and this handler adds no check of its own
        // before calling setMode.
        registrar.playToServer(AnnihilatorModePayload.TYPE, AnnihilatorModePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        AnnihilatorControls.setMode(serverPlayer, payload.hand(), payload.mode());
                    }
                });

        // MiracleFx is client-bound even though it sits among server-bound registrations. The
        // registrar keys each payload by its TYPE, so its position in this method does not change
        // how it is routed.
        registrar.playToClient(MiracleFxPayload.TYPE, MiracleFxPayload.STREAM_CODEC, (payload, context) -> ClientMiracleFx.handle(payload));

        registrar.playToServer(MiracleSelectPayload.TYPE, MiracleSelectPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineMiracles.select(serverPlayer, payload.miracle());
                    }
                });

        // Shape and size are taken from the client and forwarded unchanged to Shaping.apply.
        registrar.playToServer(ShapingPayload.TYPE, ShapingPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        Shaping.apply(serverPlayer, payload.shape(), payload.size());
                    }
                });

        // PaletteOpenPayload carries no data, so the handler reads nothing from it and only opens
        // the palette for the sender.
        registrar.playToServer(PaletteOpenPayload.TYPE, PaletteOpenPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        CreationPalette.open(serverPlayer);
                    }
                });

        // Take forwards the container id, item stack and mode that the client reported, while the
        // pick payload below forwards only a stack.
        registrar.playToServer(PaletteTakePayload.TYPE, PaletteTakePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        CreationPalette.take(serverPlayer, payload.containerId(), payload.stack(), payload.mode());
                    }
                });

        registrar.playToServer(PalettePickPayload.TYPE, PalettePickPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        CreationPalette.pick(serverPlayer, payload.stack());
                    }
                });

        // Passes the explicit enabled flag from the payload, unlike the divine vision payload
        // below, which sends no state at all.
        registrar.playToServer(DivineAbilityTogglePayload.TYPE, DivineAbilityTogglePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineAbilities.set(serverPlayer, payload.ability(), payload.enabled());
                    }
                });

        // Rebuilds the impact direction as a Vec3 from dx, dy and dz and passes it along with the
        // speed, so both are the values the client computed.
        registrar.playToServer(DivineFlightImpactPayload.TYPE, DivineFlightImpactPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineFlight.impact(serverPlayer, payload.speed(),
                                new Vec3(payload.dx(), payload.dy(), payload.dz()));
                    }
                });

        // Faith view, faith gesture and flight effects are client-bound again; ClientFaith handles
        // its two payload types through separate methods.
        registrar.playToClient(FaithViewPayload.TYPE, FaithViewPayload.STREAM_CODEC, (payload, context) -> ClientFaith.handleView(payload));
        registrar.playToClient(FaithGesturePayload.TYPE, FaithGesturePayload.STREAM_CODEC, (payload, context) -> ClientFaith.handleGesture(payload));
        registrar.playToClient(DivineFlightFxPayload.TYPE, DivineFlightFxPayload.STREAM_CODEC, (payload, context) -> ClientDivineFlightFx.handle(payload));

        // No payload field is read: toggleDivineVision gets only the player, so the new vision
        // state cannot come from the packet.
        registrar.playToServer(DivineVisionTogglePayload.TYPE, DivineVisionTogglePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DeityAscensionEvents.toggleDivineVision(serverPlayer);
                    }
                });

        // The packet carries nothing beyond its arrival, and tryActivate receives only the player.
        registrar.playToServer(AncientAwakeningActivatePayload.TYPE, AncientAwakeningActivatePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        AncientAwakeningEvents.tryActivate(serverPlayer);
                    }
                });

        // --- Divine Laser: use key pressed, released or interrupted ---
        registrar.playToServer(DivineLaserStartPayload.TYPE, DivineLaserStartPayload.STREAM_CODEC,
                (payload, context) -> {
                    // The start packet always means the key was pressed, so onUseKey gets true
                    // whatever the payload contains.
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        AwakeningAbilities.onUseKey(serverPlayer, true);
                    }
                });
        // The interrupted flag picks the branch. True calls onUseInterrupted; false calls onUseKey
        // with false, the release counterpart of the start packet's true.
        registrar.playToServer(DivineLaserStopPayload.TYPE, DivineLaserStopPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (payload.interrupted()) {
                            AwakeningAbilities.onUseInterrupted(serverPlayer);
                        } else {
                            AwakeningAbilities.onUseKey(serverPlayer, false);
                        }
                    }
                });
        // Forwards the chosen ability value unchanged to AwakeningAbilities.select.
        registrar.playToServer(AwakeningAbilitySelectPayload.TYPE, AwakeningAbilitySelectPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        AwakeningAbilities.select(serverPlayer, payload.ability());
                    }
                });
        // Leap is set from the payload's enabled flag rather than toggled.
        registrar.playToServer(AwakeningLeapTogglePayload.TYPE, AwakeningLeapTogglePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        AwakeningAbilities.setLeapEnabled(serverPlayer, payload.enabled());
                    }
                });
        // Forwards the charged flag together with the yaw (yRot) and pitch (xRot) that the client
        // sent with the click.
        registrar.playToServer(ChargedAttackPayload.TYPE, ChargedAttackPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineChargedAttackEvents.onClickAttack(serverPlayer, payload.charged(), payload.yRot(), payload.xRot());
                    }
                });
        // Forcefield and charge each have their own start packet, while both share one stop packet
        // that is handled by stopUse.
        registrar.playToServer(KnockbackForcefieldStartPayload.TYPE, KnockbackForcefieldStartPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineKnockbackEvents.startForcefield(serverPlayer);
                    }
                });
        registrar.playToServer(KnockbackChargeStartPayload.TYPE, KnockbackChargeStartPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineKnockbackEvents.startCharge(serverPlayer);
                    }
                });
        registrar.playToServer(KnockbackStopPayload.TYPE, KnockbackStopPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        DivineKnockbackEvents.stopUse(serverPlayer);
                    }
                });
        // Crossbow auto-fire is split into a fire packet and a stop packet. Neither handler reads
        // payload fields, so both packets act only as signals from the sender.
        registrar.playToServer(ArrowTsunamiCrossbowFirePayload.TYPE, ArrowTsunamiCrossbowFirePayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        ArrowTsunamiEvents.onCrossbowAutoFire(serverPlayer);
                    }
                });
        registrar.playToServer(ArrowTsunamiCrossbowStopPayload.TYPE, ArrowTsunamiCrossbowStopPayload.STREAM_CODEC,
                (payload, context) -> {
                    final Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        ArrowTsunamiEvents.onCrossbowAutoStop(serverPlayer);
                    }
                });
    }
}
