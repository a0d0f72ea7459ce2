/*
 * Bukkit event for deleting a clan, carrying the clan and the id of the player who deletes it. It
 * is cancellable: the flag starts false and a listener sets it through setCancelled.
 */
package ru.pelririx.hclans.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.api.Clan;

/**
 * Событие удаления клана.
 */
public final class ClanDeleteEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Clan clan;
    private final UUID actorId;
    private boolean cancelled;

    public ClanDeleteEvent(Clan clan, UUID actorId) {
        this.clan = clan;
        this.actorId = actorId;
    }

    public Clan getClan() {
        return clan;
    }

    public UUID getActorId() {
        return actorId;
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
