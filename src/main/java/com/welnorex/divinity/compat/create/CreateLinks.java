package com.welnorex.divinity.compat.create;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Reaches Create's *wireless redstone links* without a compile-time Create dependency.
 *
 * <p>The link-network classes are resolved reflectively and a link is represented by a dynamic
 * proxy. When Create is absent, or any of these internal classes cannot be reached, link creation
 * degrades to an inert no-op instead of loading a class that may not exist.
 *
 * <p>A link's frequency is a pair of items, the same way a wireless redstone transmitter and
 * receiver are tuned to the same pair of items.
 */
public final class CreateLinks {
	private static final Logger LOGGER = LogUtils.getLogger();

	private static boolean tried;
	private static boolean ready;

	private static Class<?> linkable;

	private static Object handler;
	private static Method add;
	private static Method remove;
	private static Method networkOf;
	private static Method withinRange;
	private static Method couple;
	private static Method frequency;
	private static Method transmitted;
	private static Method alive;

	private CreateLinks() {
	}

	/** Resolves Create's internals once. */
	private static boolean ready() {
		// The tried flag is set before any lookup, so a failed resolution is never attempted
		// again. Later calls return the cached result.
		if (tried) {
			return ready;
		}
		tried = true;

		// A null mod list counts as Create being absent.
		if (ModList.get() == null || !ModList.get().isLoaded("create")) {
			return false;
		}

		try {
			ClassLoader loader = CreateLinks.class.getClassLoader();
			linkable = Class.forName("com.simibubi.create.content.redstone.link.IRedstoneLinkable", true, loader);
			Class<?> network = Class.forName("com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler", true, loader);
			Class<?> freq = Class.forName("com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler$Frequency", true, loader);
			Class<?> coupleClass = Class.forName("net.createmod.catnip.data.Couple", true, loader);
			Field field = Class.forName("com.simibubi.create.Create", true, loader).getField("REDSTONE_LINK_NETWORK_HANDLER");
			handler = field.get(null);
			add = network.getMethod("addToNetwork", LevelAccessor.class, linkable);
			remove = network.getMethod("removeFromNetwork", LevelAccessor.class, linkable);
			networkOf = network.getMethod("getNetworkOf", LevelAccessor.class, linkable);
			withinRange = network.getMethod("withinRange", linkable, linkable);
			couple = coupleClass.getMethod("create", Object.class, Object.class);
			frequency = freq.getMethod("of", ItemStack.class);
			transmitted = linkable.getMethod("getTransmittedStrength");
			alive = linkable.getMethod("isAlive");
			// The links count as usable only when the static handler field actually holds a value.
			ready = handler != null;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			LOGGER.warn("Divinity: Create's redstone links could not be reached (its API changed?): frequencies will carry nothing", e);
			ready = false;
		}
		return ready;
	}

	/** Surface a runtime failure once, then fall back to the inert no-op. */
	private static void broken(Throwable e) {
		// Only the first runtime failure is logged. Clearing ready makes ready(), link and unlink
		// act as the no-op from then on.
		if (ready) {
			ready = false;
			LOGGER.warn("Divinity: Create's redstone links stopped answering: frequencies will carry nothing", e);
		}
	}

	/**
	 * Joins Create's link network on {@code pos} tuned to the frequency formed by the two items.
	 *
	 * <p>The link listens on the frequency and transmits a strength of zero. Every strength it
	 * receives is reported through {@code heard}, including the strongest signal already present
	 * right after joining. Returns the link, or {@code null} on the client, when Create is absent or
	 * unreachable, or when both items are empty.
	 */
	@Nullable
	public static Object link(Level level, BlockPos pos, ItemStack first, ItemStack second, IntConsumer heard, BooleanSupplier isAlive) {
		// A single empty item is allowed; only two empty items are rejected.
		if (level.isClientSide() || (first.isEmpty() && second.isEmpty()) || !ready()) {
			return null;
		}

		try {
			Object key = couple.invoke(null, frequency.invoke(null, first), frequency.invoke(null, second));
			// An immutable copy, so a mutable position passed by the caller cannot move the link
			// afterwards.
			BlockPos at = pos.immutable();

			// Methods not listed here return null.
			InvocationHandler behaviour = (proxy, method, args) -> switch (method.getName()) {
				case "getTransmittedStrength" -> 0;
				case "setReceivedStrength" -> {
					heard.accept((int) args[0]);
					yield null;
				}
				case "isListening" -> true;
				case "isAlive" -> isAlive.getAsBoolean();
				case "getNetworkKey" -> key;
				case "getLocation" -> at;
				// Identity-based hashCode and equals keep each proxy a distinct member in the
				// network's collections.
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				case "toString" -> "Divinity frequency link at " + at;
				default -> null;
			};
			Object link = Proxy.newProxyInstance(linkable.getClassLoader(), new Class<?>[]{ linkable }, behaviour);

			add.invoke(handler, level, link);

			// A signal may already be on this frequency; read it once now rather than wait for the
			// next network change.
			int power = 0;
			@SuppressWarnings("unchecked") Set<Object> members = (Set<Object>) networkOf.invoke(handler, level, link);
			for (Object other : members) {
				// The link skips itself, dead members and out-of-range members. The strongest
				// remaining transmitter wins, and with none the power stays 0.
				if (other != link && (boolean) alive.invoke(other) && (boolean) withinRange.invoke(null, link, other)) {
					power = Math.max(power, (int) transmitted.invoke(other));
				}
			}
			heard.accept(power);

			return link;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			broken(e);
			return null;
		}
	}

	/** Leaves Create's link network. No-op when Create's links are unavailable. */
	public static void unlink(Level level, Object link) {
		// Reads the field instead of calling ready(), so this never triggers the lookup. It is a
		// no-op if the lookup never ran or the links broke.
		if (!ready) {
			return;
		}
		try {
			remove.invoke(handler, level, link);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			broken(e);
		}
	}
}
