// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** The entity or block that a ray hit. */
public class RayTraceResult {
    private final Entity hitEntity;
    private final Block hitBlock;

    public RayTraceResult(Entity hitEntity, Block hitBlock) {
        this.hitEntity = hitEntity; this.hitBlock = hitBlock;
    }

    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
}
