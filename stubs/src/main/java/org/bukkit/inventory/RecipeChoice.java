// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;

/** What may fill one symbol of a recipe. */
public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Any item of one of the given materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            if (choices.length == 0) throw new IllegalArgumentException("No materials given");
            // Unlike Bukkit, air is accepted.
            this.choices = List.of(choices);
        }

        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
