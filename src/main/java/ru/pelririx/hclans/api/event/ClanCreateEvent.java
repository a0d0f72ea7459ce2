/*
 * Bukkit event for a player creating a clan, carrying the owner's id and the requested clan name.
 * It is cancellable: the flag starts false and a listener sets it through setCancelled.
 */
package ru.pelririx.hclans.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Событие создания клана.
 */
public final class ClanCreateEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerId;
    private final String clanName;
    private boolean cancelled;

    public ClanCreateEvent(UUID ownerId, String clanName) {
        this.ownerId = ownerId;
        this.clanName = clanName;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getClanName() {
        return clanName;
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
