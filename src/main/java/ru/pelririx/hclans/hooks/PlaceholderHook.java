/*
 * Serves the hclans placeholders through PlaceholderAPI, turning a player and a parameter into
 * text built from clan state and configured fallback strings. onRequest normalises the parameter
 * and checks a cache keyed by player and placeholder that keeps results for one second; on a miss
 * it calls resolveRequest. resolveRequest answers has_clan and invite_clan first, then lets
 * clanManager's custom placeholders answer, then uses configured fallbacks when the player has no
 * clan, and finally formats the clan's name, owner, member and role data. Each result passes
 * through cleanOutput, so blank text comes back as an empty string.
 */
package ru.pelririx.hclans.hooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.Clan;
import ru.pelririx.hclans.api.ClanInvite;
import ru.pelririx.hclans.api.role.ClanRole;
import ru.pelririx.hclans.utils.HexSupport;

public final class PlaceholderHook extends PlaceholderExpansion {

    private final Main plugin;

    /**
     * Lifetime of a cache entry: a value stored at time t is served until just before t + 1000 ms.
     */
    private static final long CACHE_TTL_MILLIS = 1000L;

    /**
     * ConcurrentHashMap lets gets and puts run from several threads without external locking.
     * Entries are replaced when refreshed, and nothing in this class removes them.
     */
    private final Map<CacheKey, CacheValue> cache = new ConcurrentHashMap<>();

    public PlaceholderHook(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // PlaceholderAPI uses this identifier as the placeholder prefix, so requests take the form
        // %hclans_<name>%.
        return "hclans";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return emptyOutput();
        }

        // Trimming and lowercasing with Locale.ROOT makes " Has_Clan " and "has_clan" share a
        // cache key and match the same case. ROOT also avoids locale-specific case rules.
        String placeholder = params.trim().toLowerCase(Locale.ROOT);
        if (placeholder.isEmpty()) {
            return emptyOutput();
        }

        CacheKey cacheKey = new CacheKey(player.getUniqueId(), placeholder);
        CacheValue cachedValue = cache.get(cacheKey);
        long now = System.currentTimeMillis();
        // Uses a strict comparison. With expiresAt 2000, the entry is served at 1999 and
        // recomputed at 2000.
        if (cachedValue != null && cachedValue.expiresAt() > now) {
            return cachedValue.value();
        }

        String resolvedValue = resolveRequest(player, placeholder);
        cache.put(cacheKey, new CacheValue(resolvedValue, now + CACHE_TTL_MILLIS));
        return resolvedValue;
    }

    private String resolveRequest(OfflinePlayer player, String placeholder) {
        // Both lookups run for every placeholder, including those that use only one of them.
        Optional<Clan> clanOptional = plugin.clanManager.getClanByPlayer(player.getUniqueId());
        Optional<ClanInvite> inviteOptional = plugin.clanManager.getInvite(player.getUniqueId());

        if ("has_clan".equals(placeholder)) {
            return cleanOutput(clanOptional.isPresent() ? plugin.config.settings_placeholders_hasClanTrue : plugin.config.settings_placeholders_hasClanFalse);
        }
        if ("invite_clan".equals(placeholder)) {
            return cleanOutput(formatEmpty(inviteOptional.map(ClanInvite::clanName).orElse(""), plugin.config.settings_placeholders_inviteClanEmpty));
        }

        // Custom placeholders are checked after has_clan and invite_clan but before the built-in
        // clan fields. If a resolver returns a value for a built-in name, that value replaces the
        // built-in answer.
        Optional<String> customPlaceholder = plugin.clanManager.resolvePlaceholder(player, placeholder);
        if (customPlaceholder.isPresent()) {
            return cleanOutput(formatValue(
                    customPlaceholder.get(),
                    plugin.config.settings_placeholders_customEmpty,
                    plugin.config.settings_placeholders_customZero
            ));
        }

        // Without a clan, each built-in name maps to its configured empty, zero or false text, and
        // an unknown name gives an empty string.
        if (clanOptional.isEmpty()) {
            return cleanOutput(switch (placeholder) {
                case "clan" -> plugin.config.settings_placeholders_clanEmpty;
                case "name" -> plugin.config.settings_placeholders_nameEmpty;
                case "owner" -> plugin.config.settings_placeholders_ownerEmpty;
                case "owner_uuid" -> plugin.config.settings_placeholders_ownerUuidEmpty;
                case "members" -> plugin.config.settings_placeholders_membersZero;
                case "member_count" -> plugin.config.settings_placeholders_memberCountZero;
                case "is_owner" -> plugin.config.settings_placeholders_isOwnerFalse;
                case "roles" -> plugin.config.settings_placeholders_rolesEmpty;
                case "role_ids" -> plugin.config.settings_placeholders_roleIdsEmpty;
                case "role_count" -> plugin.config.settings_placeholders_roleCountZero;
                default -> "";
            });
        }

        Clan clan = clanOptional.get();
        switch (placeholder) {
            // clan and name render the same way and differ only in which configured fallback is
            // passed.
            case "clan", "name" -> {
                return cleanOutput(formatColoredClanName(
                        clan,
                        "clan".equals(placeholder) ? plugin.config.settings_placeholders_clanEmpty : plugin.config.settings_placeholders_nameEmpty
                ));
            }
            case "owner" -> {
                return cleanOutput(formatEmpty(resolvePlayerName(clan.ownerId()), plugin.config.settings_placeholders_ownerEmpty));
            }
            case "owner_uuid" -> {
                return cleanOutput(formatEmpty(clan.ownerId().toString(), plugin.config.settings_placeholders_ownerUuidEmpty));
            }
            // A member count of 0 is replaced by the configured zero text, while a count such as 3
            // is returned as "3".
            case "members", "member_count" -> {
            String memberCountValue = formatZero(String.valueOf(clan.getMemberCount()), "members".equals(placeholder)
                    ? plugin.config.settings_placeholders_membersZero
                    : plugin.config.settings_placeholders_memberCountZero);
            return cleanOutput(memberCountValue);
            }
            case "is_owner" -> {
                return cleanOutput(clan.ownerId().equals(player.getUniqueId())
                        ? plugin.config.settings_placeholders_isOwnerTrue
                        : plugin.config.settings_placeholders_isOwnerFalse);
            }
            default -> {
                // Roles are fetched only in this default branch, which the role placeholders and
                // any unknown name reach. An unknown name still triggers the fetch and then yields
                // empty text.
                Collection<ClanRole> roles = plugin.clanManager.getRoles(clan.name(), player.getUniqueId());
                return cleanOutput(switch (placeholder) {
                    case "roles" -> formatEmpty(joinRoleDisplayNames(roles), plugin.config.settings_placeholders_rolesEmpty);
                    case "role_ids" -> formatEmpty(joinRoleIds(roles), plugin.config.settings_placeholders_roleIdsEmpty);
                    case "role_count" -> formatZero(String.valueOf(roles.size()), plugin.config.settings_placeholders_roleCountZero);
                    default -> "";
                });
            }
        }
    }

    /**
     * Record equality on player id and normalised placeholder lets this record serve as the cache
     * map key.
     */
    private record CacheKey(UUID playerId, String placeholder) {
    }

    private record CacheValue(String value, long expiresAt) {
    }

    /**
     * Blank means null or whitespace only; any other value is returned untrimmed.
     */
    private String formatEmpty(String value, String emptyValue) {
        return value == null || value.trim().isEmpty() ? emptyValue : value;
    }

    /**
     * Compares trimmed text with "0", so " 0 " counts as zero but "00" and "0.0" do not. An empty
     * string is returned unchanged.
     */
    private String formatZero(String value, String zeroValue) {
        if (value == null) {
            return zeroValue;
        }
        String normalized = value.trim();
        return normalized.equals("0") ? zeroValue : value;
    }

    /**
     * Works like formatEmpty followed by formatZero: blank text gives emptyValue, a trimmed "0"
     * gives zeroValue, and anything else comes back unchanged.
     */
    private String formatValue(String value, String emptyValue, String zeroValue) {
        if (value == null || value.trim().isEmpty()) {
            return emptyValue;
        }
        String normalized = value.trim();
        return normalized.equals("0") ? zeroValue : value;
    }

    /**
     * A non-blank display name takes priority over color plus name, and a null color adds no
     * prefix. A blank clan name returns the fallback even when a display name is set.
     */
    private String formatColoredClanName(Clan clan, String emptyValue) {
        if (clan == null || clan.name() == null || clan.name().trim().isEmpty()) {
            return emptyValue;
        }

        if (clan.displayName() != null && !clan.displayName().trim().isEmpty()) {
            return HexSupport.format(clan.displayName());
        }

        String prefix = clan.color() == null ? "" : clan.color();
        return HexSupport.format(prefix + clan.name());
    }

    /**
     * Configured fallback strings that are blank also collapse to the empty string here.
     */
    private String cleanOutput(String value) {
        return value == null || value.trim().isEmpty() ? emptyOutput() : value;
    }

    private String emptyOutput() {
        return "";
    }

    private String resolvePlayerName(UUID playerId) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        // Falls back to the UUID text when the server knows no name for the player.
        return offlinePlayer.getName() == null ? playerId.toString() : offlinePlayer.getName();
    }

    /**
     * Null roles are skipped, and a role with a blank display name contributes its id instead.
     * Every other role contributes its trimmed display name, joined with ", ".
     */
    private String joinRoleDisplayNames(Collection<ClanRole> roles) {
        List<String> names = new ArrayList<>();
        for (ClanRole role : roles) {
            if (role == null) {
                continue;
            }
            String displayName = role.displayName();
            if (displayName == null || displayName.trim().isEmpty()) {
                names.add(role.id());
                continue;
            }
            names.add(displayName.trim());
        }
        return String.join(", ", names);
    }

    /**
     * Unlike the display-name join, roles with a null or blank id are dropped entirely. Ids are
     * trimmed and joined with ", ", for example "leader, officer".
     */
    private String joinRoleIds(Collection<ClanRole> roles) {
        List<String> ids = new ArrayList<>();
        for (ClanRole role : roles) {
            if (role == null || role.id() == null || role.id().trim().isEmpty()) {
                continue;
            }
            ids.add(role.id().trim());
        }
        return String.join(", ", ids);
    }

}
