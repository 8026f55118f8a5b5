// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** A crafting recipe laid out as up to 3 rows of up to 3 symbols; ' ' is an empty cell. */
public class ShapedRecipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = {};
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    /** Sets the rows: 1 to 3 rows, each of the same length, 1 to 3 symbols. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("A shape has 1 to 3 rows");
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3 || row.length() != shape[0].length())
                throw new IllegalArgumentException("Shape rows must be 1 to 3 symbols, all of the same length");
        }
        rows = shape.clone();
        return this;
    }

    /**
     * Unlike Bukkit, a symbol absent from the shape is accepted.
     */
    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) { ingredients.put(symbol, choice); return this; }

    public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return rows.clone(); }
    public Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(ingredients); }
}
