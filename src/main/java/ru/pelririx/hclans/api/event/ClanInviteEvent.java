/*
 * Bukkit event for one player inviting another into a clan, carrying the clan plus the inviter and
 * target ids. It is cancellable: the flag starts false and a listener sets it through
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
 * Событие приглашения игрока в клан.
 */
public final class ClanInviteEvent extends Event implements Cancellable {

    /**
     * One HandlerList shared by every instance of this event. Bukkit reaches it through the static
     * getHandlerList when registering listeners, and getHandlers returns the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Clan clan;
    private final UUID inviterId;
    private final UUID targetId;
    private boolean cancelled;

    public ClanInviteEvent(Clan clan, UUID inviterId, UUID targetId) {
        this.clan = clan;
        this.inviterId = inviterId;
        this.targetId = targetId;
    }

    public Clan getClan() {
        return clan;
    }

    public UUID getInviterId() {
        return inviterId;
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
