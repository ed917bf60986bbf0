// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: an event, which a cancelable one lets listeners cancel.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Cannot cancel " + getClass().getSimpleName());
        }
        canceled = cancel;
    }
}
