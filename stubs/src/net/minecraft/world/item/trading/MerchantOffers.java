// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        copy.addAll(this);
        return copy;
    }
}
