// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

/** Only the sounds that the plug-in's bundled configs name. */
public enum Sound { ITEM_BOOK_PAGE_TURN, ENTITY_VILLAGER_YES, ENTITY_VILLAGER_NO }
