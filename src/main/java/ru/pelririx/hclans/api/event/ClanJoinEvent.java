/*
 * Bukkit event for a player's confirmed entry into a clan, carrying the clan, the joining player's
 * id and the inviter's id. It is cancellable, with the flag starting false until a listener
 * changes it.
 */
package ru.pelririx.hclans.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.api.Clan;

/**
 * Событие подтверждённого вступления игрока в клан.
 */
public final class ClanJoinEvent extends Event implements Cancellable {

    /**
     * Single HandlerList for all instances, exposed twice: statically through getHandlerList for
     * Bukkit's listener registration, and per instance through getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Clan clan;
    private final UUID playerId;
    private final UUID inviterId;
    private boolean cancelled;

    public ClanJoinEvent(Clan clan, UUID playerId, UUID inviterId) {
        this.clan = clan;
        this.playerId = playerId;
        this.inviterId = inviterId;
    }

    public Clan getClan() {
        return clan;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public UUID getInviterId() {
        return inviterId;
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
