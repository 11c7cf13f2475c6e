/*
 * When MCA is loaded, uses reflection and dynamic proxies to add Divinity's conditions and one
 * action to MCA's dialogue registries, then appends a route to the divinity_god question to every
 * answer of MCA's root question. bind runs once during common setup; it fills the registries and
 * caches the Method handles that patchRoot needs, and patchRoot is only called by these listeners
 * once bound is set. Patching is retried on server start, on datapack sync and once a second.
 * patchedRoot remembers the root object last handled, so each root is patched once while a new
 * root after a reload is patched again. A reflective failure in patchRoot clears bound, which
 * halts further patching.
 */
package com.welnorex.divinity.compat.mca;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnorex.divinity.faith.FaithAudience;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Adds Divinity's conditions and actions to MCA's dialogues through reflection and proxies. */
public final class McaDialogueCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PKG = "net.conczin.mca.";
    /**
     * Result appended to each root answer through MCA's Result.fromJson; its condition names the
     * divinity_god condition registered in bind, and its action leads to the divinity_god
     * question.
     */
    static final String ROOT_RESULT = "{\"baseChance\":0,\"conditions\":[{\"chance\":1000000,\"divinity_god\":true}],\"actions\":{\"next\":\"divinity_god\"}}";

    /**
     * Set only after every registration and Method lookup in bind has succeeded; the listeners
     * check it before calling patchRoot.
     */
    private static boolean bound;
    /**
     * Limits the missing-branch warning to a single log line.
     */
    private static boolean warned;

    private static Method getInstance, getQuestion, getAnswers, getResults, resultFromJson;
    /**
     * Root question object last patched or skipped, compared by identity so a reloaded root, being
     * a new object, is handled again.
     */
    private static Object patchedRoot;

    private McaDialogueCompat() {
    }

    public static void register(IEventBus modBus) {
        // Without MCA nothing is registered, so none of its classes are ever looked up.
        if (!ModList.get().isLoaded("mca")) return;

        // bind is deferred through enqueueWork rather than run directly inside the setup event.
        modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(McaDialogueCompat::bind));

        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, McaDialogueCompat::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, e -> {
            if (bound) patchRoot();
        });
        NeoForge.EVENT_BUS.addListener(OnDatapackSyncEvent.class, e -> {
            if (bound) patchRoot();
        });
    }

    /**
     * The bound check under synchronized makes any call after a successful bind do nothing.
     */
    static synchronized void bind() {
        if (bound) return;
        try {
            Class<?> giftPredicate = Class.forName(PKG + "entity.interaction.gifts.GiftPredicate");
            Class<?> condition = Class.forName(PKG + "entity.interaction.gifts.GiftPredicate$Condition");
            Class<?> conditionFactory = Class.forName(PKG + "entity.interaction.gifts.GiftPredicate$Factory");
            Class<?> actions = Class.forName(PKG + "resources.data.dialogue.Actions");
            Class<?> action = Class.forName(PKG + "resources.data.dialogue.Actions$Action");
            Class<?> actionFactory = Class.forName(PKG + "resources.data.dialogue.Actions$Factory");

            @SuppressWarnings("unchecked")
            Map<String, Object> conditions = (Map<String, Object>) giftPredicate.getField("CONDITION_TYPES").get(null);
            @SuppressWarnings("unchecked")
            Map<String, Object> types = (Map<String, Object>) actions.getField("TYPES").get(null);

            // Each factory proxy turns the entry's JSON value into a condition proxy; divinity_god
            // passes the speaker to speaksAsGod even when it is null.
            conditions.put("divinity_god", factory(conditionFactory, json -> condition(condition,
                    (villager, god) -> FaithAudience.speaksAsGod(god))));
            // Passes only when the speaker speaks as a god and the villager's tier for that god
            // equals the JSON string.
            conditions.put("divinity_tier", factory(conditionFactory, json -> {
                String tier = json.getAsString();
                return condition(condition, (villager, god) ->
                        FaithAudience.speaksAsGod(god) && FaithAudience.tier(villager, god).equals(tier));
            }));
            // done and need require a non-null speaker before asking FaithAudience.
            conditions.put("divinity_done", factory(conditionFactory, json -> {
                String act = json.getAsString();
                return condition(condition, (villager, god) -> god != null && FaithAudience.done(villager, god, act));
            }));
            conditions.put("divinity_need", factory(conditionFactory, json -> {
                String need = json.getAsString();
                return condition(condition, (villager, god) ->
                        god != null && FaithAudience.needs(villager, god, need));
            }));
            // The JSON string names the act that FaithAudience performs for the villager and the
            // speaking player.
            types.put("divinity", factory(actionFactory, json -> {
                String act = json.getAsString();
                return action(action, (villager, god) -> FaithAudience.act(act, villager, god));
            }));

            Class<?> dialogues = Class.forName(PKG + "resources.Dialogues");
            getInstance = dialogues.getMethod("getInstance");
            getQuestion = dialogues.getMethod("getQuestion", String.class);
            getAnswers = Class.forName(PKG + "resources.data.dialogue.Question").getMethod("getAnswers");
            getResults = Class.forName(PKG + "resources.data.dialogue.Answer").getMethod("getResults");
            resultFromJson = Class.forName(PKG + "resources.data.dialogue.Result").getMethod("fromJson", JsonObject.class);

            bound = true;
            LOGGER.info("[Divinity/MCA] A god's words are given to MCA's talk.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.warn("[Divinity/MCA] MCA is here but its talk could not be given a god's words ({})", e.toString());
        }
    }

    @FunctionalInterface
    private interface Test {
        boolean test(Villager villager, ServerPlayer god);
    }

    /**
     * Factory proxies receive the JSON value as their first argument and return what parse builds
     * from it.
     */
    private static Object factory(Class<?> iface, Function<JsonElement, Object> parse) {
        return proxy(iface, (proxy, method, args) -> parse.apply((JsonElement) args[0]));
    }

    private static Object condition(Class<?> iface, Test test) {
        return proxy(iface, (proxy, method, args) -> {
            try {
                // Yields 1f or 0f: the first argument must be a villager, and the third is used as
                // the speaker when it is a ServerPlayer, else null; any RuntimeException counts as
                // 0f.
                return args[0] instanceof Villager villager
                        && test.test(villager, args[2] instanceof ServerPlayer player ? player : null) ? 1f : 0f;
            } catch (RuntimeException e) {
                LOGGER.debug("[Divinity/MCA] a condition failed", e);
                return 0f;
            }
        });
    }

    private static Object action(Class<?> iface, BiConsumer<Villager, ServerPlayer> act) {
        return proxy(iface, (proxy, method, args) -> {
            try {
                // Runs only when the first argument is a villager and the second a ServerPlayer;
                // failures are logged and swallowed, and null is returned as for a void method.
                if (args[0] instanceof Villager villager && args[1] instanceof ServerPlayer player) {
                    act.accept(villager, player);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("[Divinity/MCA] a god's act failed ({})", e.toString());
            }
            return null;
        });
    }

    private static Object proxy(Class<?> iface, InvocationHandler handler) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            // Object methods are answered here with identity equality, identity hash and a fixed
            // name for toString, so each proxy acts as a distinct key.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "Divinity:" + iface.getSimpleName();
                };
            }
            // Default interface methods run their own bodies, so only abstract methods reach the
            // given handler.
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            return handler.invoke(proxy, method, args);
        });
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Retries once a second, on ticks whose count leaves remainder 7 modulo 20.
        if (!bound || event.getServer().getTickCount() % 20 != 7) return;
        patchRoot();
    }

    static void patchRoot() {
        try {
            Object dialogues = getInstance.invoke(null);
            Object root = dialogues == null ? null : getQuestion.invoke(dialogues, "root");
            // No dialogue instance, no root, or a root already handled leaves nothing to do.
            if (root == null || root == patchedRoot) return;

            Object branch = getQuestion.invoke(dialogues, "divinity_god");
            if (branch == null) {
                if (!warned) {
                    warned = true;
                    LOGGER.warn("[Divinity/MCA] A god's talk (data/divinity/dialogues) was not read by MCA.");
                }
                // A missing branch still marks this root as handled, so the lookup and warning are
                // not repeated every second until the root changes.
                patchedRoot = root;
                return;
            }

            for (Object answer : (List<?>) getAnswers.invoke(root)) {
                @SuppressWarnings("unchecked")
                List<Object> results = (List<Object>) getResults.invoke(answer);
                // Parses a fresh Result for each answer and appends it to MCA's own results list.
                results.add(resultFromJson.invoke(null, JsonParser.parseString(ROOT_RESULT).getAsJsonObject()));
            }
            patchedRoot = root;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[Divinity/MCA] MCA's talk could not be given a god's way ({})", e.toString());
            // Clearing bound stops the tick, server-start and datapack listeners from calling
            // patchRoot again.
            bound = false;
        }
    }
}
