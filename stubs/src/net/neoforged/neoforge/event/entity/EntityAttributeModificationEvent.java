// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final List<EntityType<? extends LivingEntity>> types;

    public EntityAttributeModificationEvent(List<EntityType<? extends LivingEntity>> types) {
        this.types = types;
    }

    public EntityAttributeModificationEvent() {
        this(new ArrayList<>());
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return types;
    }

    /**
     * has always gives false and add stores nothing; NeoForge's versions read and change the
     * attribute map.
     */
    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        return false;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute, double value) {
    }
}
