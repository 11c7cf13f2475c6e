// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A mutable registry of values by id, in registration order; behaves for real. Entries go in through
 * register(id, value) (the launcher and DeferredRegister call it); every lookup the mod makes reads them.
 * With a default id (items, blocks), an unknown id or value answers with the default entry.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds an entry; an id can be registered once. */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Puts the given values in a tag (after they are registered). */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        List<Holder<T>> holders = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (T value : values) {
            Holder.Reference<T> ref = byValue.get(value);
            if (ref == null) continue;
            ref.tags().add(tag);
            holders.add(ref);
        }
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> key) {
        return get(key.location());
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    public Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.location());
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    /** The registered entry of the value, or a direct holder when it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<Holder<T>> holders = tags.get(tag);
        return holders == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, List.copyOf(holders)));
    }

    public Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byId.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId.values()) out.add(Map.entry(ref.key(), ref.value()));
        return out;
    }

    public int size() { return byId.size(); }

    public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return new ArrayList<>(byId.values()).stream(); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
