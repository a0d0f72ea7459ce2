/*
 * Keeps a registry of custom placeholder suppliers keyed by trimmed lower-case id and evaluates
 * them for a player. Registration rejects blank ids, a fixed set of reserved names and duplicates,
 * so a supplier must be unregistered before another can take its id. Lookup, resolution and
 * removal normalize ids the same way, so case and surrounding spaces do not matter.
 */
package ru.pelririx.hclans.managers;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.placeholder.ClanPlaceholder;

/**
 * Хранит пользовательские плейсхолдеры HClans.
 *
 * <p>Идентификаторы приводятся к нижнему регистру; встроенные имена занять нельзя.</p>
 */
final class ClanPlaceholderService {
    private final Main plugin;
    /**
     * Insertion order is kept, so getPlaceholders lists ids in registration order.
     */
    private final Map<String, ClanPlaceholder> placeholders = new LinkedHashMap<>();

    ClanPlaceholderService(Main plugin) {
        this.plugin = plugin;
    }

    Collection<String> getPlaceholders() {
        return List.copyOf(placeholders.keySet());
    }

    Optional<ClanPlaceholder> getPlaceholder(String placeholderId) {
        return Optional.ofNullable(placeholders.get(normalizeId(placeholderId)));
    }

    void registerPlaceholder(String placeholderId, ClanPlaceholder placeholder) {
        String normalizedId = requireId(placeholderId);
        // The reserved names are checked after normalization, so " Clan " is rejected as well as
        // "clan".
        if (Set.of(
                "has_clan",
                "invite_clan",
                "clan",
                "name",
                "owner",
                "owner_uuid",
                "members",
                "member_count",
                "is_owner",
                "roles",
                "role_ids",
                "role_count"
        ).contains(normalizedId)) {
            throw new IllegalArgumentException("Нельзя зарегистрировать встроенный плейсхолдер " + normalizedId);
        }
        // Duplicates fail instead of overwriting.
        if (placeholders.containsKey(normalizedId)) {
            throw new IllegalArgumentException("Плейсхолдер " + normalizedId + " уже зарегистрирован");
        }
        placeholders.put(normalizedId, placeholder);
    }

    void unregisterPlaceholder(String placeholderId) {
        placeholders.remove(normalizeId(placeholderId));
    }

    /**
     * Возвращает значение плейсхолдера или пустой Optional, если он не зарегистрирован.
     *
     * <p>Ошибка поставщика журналируется, а вместо значения возвращается пустая строка.</p>
     */
    Optional<String> resolvePlaceholder(OfflinePlayer player, String placeholderId) {
        ClanPlaceholder placeholder = placeholders.get(normalizeId(placeholderId));
        if (placeholder == null) return Optional.empty();
        try {
            String value = placeholder.onRequest(player);
            // A null value becomes an empty string, so a present Optional always means the id is
            // registered.
            return Optional.of(value == null ? "" : value);
        } catch (RuntimeException exception) {
            // Logged under the normalized id with the hclans_ prefix; the caller still gets an
            // empty string rather than an empty Optional.
            plugin.getLogger().log(Level.WARNING, "Плейсхолдер hclans_" + normalizeId(placeholderId) + " завершился с ошибкой", exception);
            return Optional.of("");
        }
    }

    private String requireId(String rawId) {
        String normalizedId = normalizeId(rawId);
        if (normalizedId.isEmpty()) {
            throw new IllegalArgumentException("Идентификатор плейсхолдера не может быть пустым");
        }
        return normalizedId;
    }

    private String normalizeId(String rawId) {
        return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
    }
}
