// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.event;

/** Something that happened on the server, passed to the listeners' handlers. */
public abstract class Event {
}
