/*
 * Bukkit event for removing a member from a clan, carrying the clan, the acting player and the
 * removed target. It is cancellable: the flag starts false and a listener sets it through
 * setCancelled.
 */
package ru.pelririx.hclans.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.api.Clan;

/**
 * Событие кика участника из клана.
 */
public final class ClanKickEvent extends Event implements Cancellable {

    /**
     * Shared HandlerList for this event class. The static getHandlerList and the instance
     * getHandlers both return it, as Bukkit's event system requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Clan clan;
    private final UUID actorId;
    private final UUID targetId;
    private boolean cancelled;

    public ClanKickEvent(Clan clan, UUID actorId, UUID targetId) {
        this.clan = clan;
        this.actorId = actorId;
        this.targetId = targetId;
    }

    public Clan getClan() {
        return clan;
    }

    public UUID getActorId() {
        return actorId;
    }

    public UUID getTargetId() {
        return targetId;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
