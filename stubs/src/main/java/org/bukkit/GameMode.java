// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
