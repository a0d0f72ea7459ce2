/*
 * Holds the in-memory clan registry and pending invites, loads clans from ClansDatabase once in
 * the constructor, and serves every read from memory after that. Changes update the maps at once
 * and queue the matching database write on a single background thread, so writes run in submission
 * order and their failures are only logged. Clans are keyed by a trimmed, lowercased name, and
 * each member UUID points back to that key. The maps have no locking here, so concurrent callers
 * must coordinate among themselves. Invites live both in a map by target and in an expiry-ordered
 * queue that is cleaned lazily.
 */
package ru.pelririx.hclans.managers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.storage.ClansDatabase;
import ru.pelririx.hclans.utils.SimpleClan;
import ru.pelririx.hclans.utils.SimpleClanInvite;

final class ClanState {

    private final Main plugin;
    private final ClansDatabase database;
    private final ExecutorService storageWriter;
    /**
     * The key is normalizeClanKey(name), and the LinkedHashMap insertion order, starting with load
     * order, is the order getClans returns.
     */
    private final Map<String, SimpleClan> clansByKey = new LinkedHashMap<>();
    /**
     * Reverse index kept in step with clansByKey by cacheClan and removeClan; since later indexing
     * overwrites, a player maps to at most one clan key.
     */
    private final Map<UUID, String> clanKeyByPlayer = new LinkedHashMap<>();
    private final Map<UUID, SimpleClanInvite> invitesByTarget = new LinkedHashMap<>();
    /**
     * May hold stale invites after replacement or removal; findExpiredInvites drops them by
     * comparing identity with the map entry.
     */
    private final PriorityQueue<SimpleClanInvite> invitesByExpiration = new PriorityQueue<>(
        Comparator.comparingLong(SimpleClanInvite::expiresAt)
    );

    /**
     * Set by close; after that enqueueStorageWrite rejects new writes.
     */
    private boolean closed;

    ClanState(Main plugin, ClansDatabase database) throws SQLException {
        this.plugin = plugin;
        this.database = database;
        // A single daemon thread means writes never overlap and run in call order, so a save
        // followed by a delete of the same clan reaches the database in that order, and the thread
        // does not keep the JVM alive.
        this.storageWriter = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "hClans-storage-writer");
            thread.setDaemon(true);
            return thread;
        });
        for (SimpleClan clan : database.loadClans()) {
            cacheClan(clan);
        }
    }

    Collection<Clan> getClans() {
        // Returns an unmodifiable snapshot, so later cache changes do not show through it.
        return List.copyOf(clansByKey.values());
    }

    Optional<Clan> getClan(String clanName) {
        Clan clan = clansByKey.get(normalizeClanKey(clanName));
        return clan == null ? Optional.empty() : Optional.of(clan);
    }

    Optional<SimpleClan> findClan(String clanName) {
        return Optional.ofNullable(clansByKey.get(normalizeClanKey(clanName)));
    }

    Optional<Clan> getClanByPlayer(UUID playerId) {
        Clan clan = findClanByPlayer(playerId).orElse(null);
        return clan == null ? Optional.empty() : Optional.of(clan);
    }

    Optional<SimpleClan> findClanByPlayer(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        String clanKey = clanKeyByPlayer.get(playerId);
        if (clanKey == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(clansByKey.get(clanKey));
    }

    boolean hasClan(UUID playerId) {
        return playerId != null && clanKeyByPlayer.containsKey(playerId);
    }

    boolean isOwner(UUID playerId) {
        return findClanByPlayer(playerId)
            .map(clan -> playerId.equals(clan.ownerId()))
            .orElse(false);
    }

    Optional<SimpleClanInvite> findInvite(UUID playerId) {
        return Optional.ofNullable(invitesByTarget.get(playerId));
    }

    void storeInvite(SimpleClanInvite invite) {
        // A new invite for the same target replaces the old one in the map, while the old one
        // stays queued until it expires and is then skipped.
        invitesByTarget.put(invite.targetId(), invite);
        invitesByExpiration.offer(invite);
    }

    SimpleClanInvite removeInvite(UUID targetId) {
        // Leaves the queue untouched; the entry there is dropped lazily by findExpiredInvites.
        return invitesByTarget.remove(targetId);
    }

    List<SimpleClanInvite> findExpiredInvites(long now) {
        List<SimpleClanInvite> result = new ArrayList<>();
        // Each polled entry leaves the queue, so an invite is returned at most once, and returned
        // invites stay in invitesByTarget until removeInvite. Example: invite A for player P
        // expires at 100 and is replaced by B expiring at 200; at now=150 A is polled but the map
        // holds B, so nothing is returned, and at now=200 B is returned.
        while (!invitesByExpiration.isEmpty() && invitesByExpiration.peek().expiresAt() <= now) {
            SimpleClanInvite invite = invitesByExpiration.poll();
            SimpleClanInvite activeInvite = invitesByTarget.get(invite.targetId());
            // Queue entries of invites that were replaced or removed are skipped.
            if (activeInvite == invite) {
                result.add(activeInvite);
            }
        }
        return result;
    }

    void saveClan(SimpleClan clan) throws SQLException {
        // The cache changes once the write is queued and before it runs, so reads see the new state
        // at once even if the database write later fails and is only logged.
        enqueueStorageWrite(() -> database.saveClan(clan),
            "сохранить клан " + clan.name());
        cacheClan(clan);
    }

    void deleteClan(String clanName) throws SQLException {
        enqueueStorageWrite(() -> database.deleteClan(clanName),
            "удалить клан " + clanName);
        removeClan(clanName);
    }

    void flush() {
        // The writer is a single thread, so an empty task finishes only after every write queued before it.
        try {
            storageWriter.submit(() -> { }).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось дождаться очереди сохранения кланов", exception);
        }
    }

    void close() {
        // Setting closed first makes any later saveClan or deleteClan throw instead of queueing;
        // queued writes get up to 30 seconds, after which shutdownNow drops those not yet started.
        closed = true;
        storageWriter.shutdown();
        try {
            if (!storageWriter.awaitTermination(30, TimeUnit.SECONDS)) {
                storageWriter.shutdownNow();
                plugin.getLogger().warning(
                    "Очередь сохранения кланов не успела завершиться за 30 секунд."
                );
            }
        } catch (InterruptedException exception) {
            storageWriter.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void cacheClan(SimpleClan clan) {
        String clanKey = normalizeClanKey(clan.name());
        SimpleClan previous = clansByKey.put(clanKey, clan);
        // Old members are unindexed before the new list is indexed, so a player dropped from the
        // clan loses the mapping while one who stays is mapped again.
        if (previous != null) {
            unindexMembers(previous);
        }
        indexMembers(clan, clanKey);
    }

    private void removeClan(String clanName) {
        SimpleClan removed = clansByKey.remove(normalizeClanKey(clanName));
        if (removed != null) {
            unindexMembers(removed);
        }
    }

    private void indexMembers(SimpleClan clan, String clanKey) {
        for (UUID memberId : clan.memberIds()) {
            clanKeyByPlayer.put(memberId, clanKey);
        }
    }

    private void unindexMembers(SimpleClan clan) {
        for (UUID memberId : clan.memberIds()) {
            clanKeyByPlayer.remove(memberId);
        }
    }

    private String normalizeClanKey(String clanName) {
        // A null name maps to "", so lookups with null simply miss.
        return clanName == null ? "" : clanName.trim().toLowerCase(Locale.ROOT);
    }

    private void enqueueStorageWrite(StorageWrite write, String description) throws SQLException {
        if (closed) {
            throw new SQLException("Хранилище кланов уже закрывается.");
        }
        storageWriter.execute(() -> {
            try {
                write.run();
            } catch (SQLException exception) {
                plugin.getLogger().log(
                    Level.SEVERE,
                    "Не удалось асинхронно " + description,
                    exception
                );
            }
        });
    }

    private interface StorageWrite {
        void run() throws SQLException;
    }
}
