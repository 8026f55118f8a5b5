/*
 * Tests handcuffs: crafting tagged cuffs from the configured recipe, cuffing by hit or command,
 * release, and the refusals for permission, distance, self, a moving target and a detainee who
 * belongs to someone else. Each check reads the restraint state straight from the plugin's
 * handcuff manager and the chat each player received.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class HandcuffTest extends ServerTestBase {

    /**
     * A point on the z axis at block centre x 0.5 and height 64.
     */
    Location at(double z) {
        return new Location(server.getMainWorld(), 0.5, 64, z);
    }

    boolean cuffed(StandInPlayer p) {
        return plugin.getHandcuffManager().isRestrained(p);
    }

    boolean says(StandInPlayer p, String line, String text) {
        return type(p, line).toString().contains(text);
    }

    @Test
    void craftsTaggedHandcuffsFromTheConfiguredRecipe() throws IOException {
        StandInPlayer bob = officer("Bob");
        craftHandcuffs(bob);
        assertTrue(plugin.isQuanovia(bob.getInventory().getItemInMainHand()));
        // Changing shape and ingredient: the old grid no longer crafts, and a grid with CHAIN in
        // the T slot yields tagged handcuffs.
        configure("quanovia", "craft.shape", List.of("III", "HTH", "III"), "craft.ingredients.T", "CHAIN");
        assertNull(server.craft(bob, I, C, I, H, T, H, I, C, I));
        assertTrue(plugin.isQuanovia(server.craft(bob, I, I, I, H, Material.CHAIN, H, I, I, I)));
    }

    @Test
    void hittingWithHandcuffsCuffsWithoutDamageAndHittingAgainReleases() {
        StandInPlayer bob = officer("Bob");
        StandInPlayer alice = server.join("Alice");
        bob.getInventory().setItemInMainHand(new ItemStack(Material.LEAD));
        // hit reports whether the blow landed; a plain lead lands like any other hit.
        assertTrue(server.hit(bob, alice), "a plain lead is no handcuffs");
        assertFalse(cuffed(alice));
        bob.getInventory().setItemInMainHand(null);
        craftHandcuffs(bob);
        // Full health makes it visible that the cuffing hit deals no damage.
        alice.setHealth(20);
        assertFalse(server.hit(bob, alice));
        assertEquals(20, alice.getHealth());
        assertTrue(cuffed(alice));
        assertTrue(received(bob, "You handcuffed Alice") && received(alice, "You have been handcuffed"));
        assertTrue(received(bob, "* Bob handcuffs Alice.") && received(alice, "* Bob handcuffs Alice."));
        // A second hit by the same officer releases instead of cuffing.
        assertFalse(server.hit(bob, alice));
        assertFalse(cuffed(alice));
        assertTrue(received(bob, "You released Alice") && received(alice, "You have been released"));
    }

    @Test
    void quanoviaCommandRefusesAMovingHealthyTarget() {
        StandInPlayer bob = officer("Bob");
        craftHandcuffs(bob);
        StandInPlayer alice = server.join("Alice");
        StandInPlayer carol = server.join("Carol");
        // Alice's last step covers 2.5 blocks, Carol's 1.5; only Alice counts as moving.
        server.move(alice, at(3.5));
        server.move(alice, at(1));
        server.move(carol, at(2));
        server.move(carol, at(0.5));
        assertTrue(says(bob, "/quanovia Alice", "The target is moving"));
        assertTrue(says(bob, "/quanovia Carol", "You handcuffed Carol"));
        // At low health (4) the moving target is cuffed anyway.
        alice.setHealth(4);
        assertTrue(says(bob, "/quanovia Alice", "You handcuffed Alice"));
        assertTrue(received(alice, "You have been handcuffed") && cuffed(alice));
    }

    @Test
    void handcuffRefusals() {
        StandInPlayer bob = officer("Bob");
        StandInPlayer alice = server.join("Alice");
        StandInPlayer carol = server.join("Carol");
        StandInPlayer eve = server.join("Eve");
        assertTrue(says(bob, "/quanovia Alice", "You need handcuffs"));
        craftHandcuffs(bob);
        craftHandcuffs(eve);
        // Hitting oneself is refused and the blow does not land.
        assertFalse(server.hit(bob, bob));
        assertTrue(received(bob, "can't do this to yourself"));
        assertTrue(says(bob, "/quanovia Bob", "can't do this to yourself"));
        // At z 4 Carol is out of reach for both the hit and the command.
        server.move(carol, at(4));
        assertFalse(server.hit(bob, carol));
        assertTrue(received(bob, "too far"));
        assertTrue(says(bob, "/quanovia Carol", "too far"));
        // Eve holds handcuffs but lacks permission, so her hit lands as an ordinary one.
        assertTrue(server.hit(eve, alice), "without permission the hit is a plain hit");
        assertTrue(says(eve, "/quanovia Alice", "don't have permission"));
        assertFalse(cuffed(alice) || cuffed(carol));
        type(bob, "/quanovia Alice");
        assertTrue(says(bob, "/quanovia Alice", "already restrained"));
    }

    @Test
    void unhandcuffReleasesAndRestoresTheState() {
        StandInPlayer bob = officer("Bob");
        craftHandcuffs(bob);
        StandInPlayer alice = server.join("Alice");
        type(bob, "/quanovia Alice");
        assertTrue(says(bob, "/unhandcuff Alice", "You released Alice"));
        assertTrue(received(alice, "You have been released") && received(alice, "* Bob releases Alice."));
        // Release puts Alice back in survival mode at walk speed 0.2.
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(0.2f, alice.getWalkSpeed());
        assertTrue(says(bob, "/unhandcuff Alice", "not restrained"));
    }

    @Test
    void onlyTheArresterOrAManagerControlsTheRestraint() {
        StandInPlayer bob = officer("Bob");
        craftHandcuffs(bob);
        StandInPlayer alice = server.join("Alice");
        StandInPlayer dave = server.join("Dave");
        // Use permissions for all three actions still do not let Dave handle Bob's detainee.
        for (String node : new String[] {"quanovia", "attach", "release"}) {
            dave.setPermission("lawrp." + node + ".use", true);
        }
        craftHandcuffs(dave);
        type(bob, "/quanovia Alice");
        assertFalse(server.hit(dave, alice));
        assertTrue(received(dave, "not your detainee"));
        assertTrue(says(dave, "/attach Alice", "not your detainee"));
        assertTrue(says(dave, "/unhandcuff Alice", "not your detainee"));
        assertTrue(cuffed(alice));
        // lawrp.manage.others lets Dave release someone else's detainee by hitting her.
        dave.setPermission("lawrp.manage.others", true);
        server.hit(dave, alice);
        assertFalse(cuffed(alice));
        assertTrue(received(dave, "You released Alice"));
    }
}
