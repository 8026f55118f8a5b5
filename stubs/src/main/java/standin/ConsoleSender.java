// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

/** The server console as a command sender: it holds every permission. */
public final class ConsoleSender extends Recipient {
    ConsoleSender() { super("Console"); }

    /**
     * Even nodes whose plugin.yml default is false are granted; Bukkit's console lacks those.
     */
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("The console is always an operator"); }
}
