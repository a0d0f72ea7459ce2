/*
 * Keeps extension subcommands for /clan in registration order, keyed by a trimmed, lowercased id,
 * and refuses ids taken by the built-in subcommands.
 */
package ru.pelririx.hclans.managers;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.pelririx.hclans.api.command.ClanSubCommand;

final class ClanSubCommandService {

    private final Map<String, ClanSubCommand> subCommands = new LinkedHashMap<>();

    Collection<String> getSubCommands() {
        return List.copyOf(subCommands.keySet());
    }

    Optional<ClanSubCommand> getSubCommand(String subCommandId) {
        return Optional.ofNullable(subCommands.get(normalizeId(subCommandId)));
    }

    void registerSubCommand(String subCommandId, ClanSubCommand subCommand) {
        String normalizedId = requireId(subCommandId);
        // The check runs on the normalized id, so " Create " is refused like "create"; registering
        // an existing extension id again replaces its handler but keeps its original position.
        if (Set.of("create", "delete", "invite", "kick", "accept", "deny", "leave").contains(normalizedId)) {
            throw new IllegalArgumentException(
                "Сабкоманда /clan " + normalizedId + " уже занята ядром"
            );
        }
        subCommands.put(normalizedId, subCommand);
    }

    void unregisterSubCommand(String subCommandId) {
        subCommands.remove(normalizeId(subCommandId));
    }

    private String requireId(String rawId) {
        return normalizeId(rawId);
    }

    private String normalizeId(String rawId) {
        // A null id becomes "", so lookups and removals with null never throw.
        return rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
    }
}
