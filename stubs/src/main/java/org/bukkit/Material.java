// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

/** Only the materials that the plug-in and its bundled configs name, plus AIR and STONE. */
public enum Material {
    AIR, STONE, LEAD, IRON_INGOT, IRON_BARS, IRON_NUGGET, TRIPWIRE_HOOK,
    OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE, DARK_OAK_FENCE, NETHER_BRICK_FENCE, CHAIN
}
