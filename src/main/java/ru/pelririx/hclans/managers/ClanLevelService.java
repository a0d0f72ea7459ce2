/*
 * Changes a clan's level or experience and persists the result through ClanState. Each public
 * operation validates its argument, looks the clan up, computes the new level and exp, and passes
 * them to save, which rebuilds the record and returns a success result carrying clan, level and
 * exp placeholders. Level operations clamp to the lowest and highest keys of settings_levels and
 * keep exp as it was. Exp operations raise negative totals to zero and derive the level from the
 * configured thresholds. Failures return only a result type, with no message.
 */
package ru.pelririx.hclans.managers;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import ru.pelririx.hclans.Main;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.api.ResultType;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.utils.SimpleClan;

/**
 * Операции уровня и опыта кланов.
 */
final class ClanLevelService {
    private final Main plugin;
    private final Config config;
    private final ClanState state;

    ClanLevelService(Main main, Config loadedConfig, ClanState clanState) {
        plugin = main;
        config = loadedConfig;
        state = clanState;
    }

    OperationResult addLevel(String clanName, int amount) {
        if (amount <= 0) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        // Widening to long before adding keeps a large amount from overflowing int before the
        // clamp. With levels 1 to 10, level 5 plus 3 gives 8, and plus 20 gives 10.
        return save(clan, clampLevel((long) clan.level() + amount), clan.exp());
    }

    OperationResult removeLevel(String clanName, int amount) {
        if (amount <= 0) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        // The difference may fall below the minimum, and clampLevel raises it. With minimum 1,
        // level 2 minus 5 gives 1.
        return save(clan, clampLevel((long) clan.level() - amount), clan.exp());
    }

    OperationResult setLevel(String clanName, int level) {
        // Zero and negative levels are rejected, but a level above the maximum is clamped rather
        // than refused.
        if (level <= 0) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        return save(clan, clampLevel(level), clan.exp());
    }

    OperationResult addExp(String clanName, long amount) {
        if (amount <= 0L) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        // The level is recomputed from the new total, so one addition can move the level up
        // several steps.
        long exp = safeAddExp(clan.exp(), amount);
        return save(clan, levelForExp(exp), exp);
    }

    OperationResult removeExp(String clanName, long amount) {
        if (amount <= 0L) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        // A negative total is raised to 0. For example, 30 minus 50 gives 0, and the level becomes
        // whatever level 0 exp maps to.
        long exp = clampExp(clan.exp() - amount);
        return save(clan, levelForExp(exp), exp);
    }

    OperationResult setExp(String clanName, long exp) {
        if (exp < 0L) {
            return OperationResult.failure(ResultType.VALIDATION_ERROR);
        }
        SimpleClan clan = state.findClan(clanName).orElse(null);
        if (clan == null) {
            return OperationResult.failure(ResultType.NOT_FOUND);
        }
        long clampedExp = clampExp(exp);
        return save(clan, levelForExp(clampedExp), clampedExp);
    }

    /**
     * Only level and exp change; name, color, display name, owner and member set are copied from
     * the input record.
     */
    private OperationResult save(SimpleClan clan, int level, long exp) {
        try {
            SimpleClan updated = new SimpleClan(
                    clan.name(),
                    clan.color(),
                    clan.displayName(),
                    level,
                    exp,
                    clan.ownerId(),
                    clan.memberIds()
            );
            state.saveClan(updated);
            // The placeholder values come from the saved record, so messages show the clamped
            // level and exp.
            return OperationResult.success(List.of(), config.placeholders(
                    "clan", updated.name(),
                    "level", updated.level(),
                    "exp", updated.exp()
            ));
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Не удалось сохранить уровень клана " + clan.name(), exception);
            return OperationResult.failure(ResultType.STORAGE_ERROR);
        }
    }

    /**
     * Picks the highest level whose threshold is at or below exp. With thresholds {1:0, 2:100,
     * 3:250}, exp 180 gives level 2. When no threshold is reached, the lowest configured level is
     * used.
     */
    private int levelForExp(long exp) {
        return config.settings_levels.entrySet().stream()
                .filter(entry -> entry.getValue() <= exp)
                .max(Comparator.comparingInt(Map.Entry::getKey))
                .map(Map.Entry::getKey)
                .orElse(minLevel());
    }

    private int clampLevel(long level) {
        // Clamping happens in long before the cast, and the result lies between two int keys, so
        // the cast keeps its value.
        return (int) Math.max(minLevel(), Math.min(maxLevel(), level));
    }

    private long clampExp(long exp) {
        return Math.max(0L, exp);
    }

    private long safeAddExp(long current, long amount) {
        // Comparing the remaining headroom avoids computing current + amount, which could itself
        // overflow. The sum saturates at Long.MAX_VALUE instead.
        if (Long.MAX_VALUE - current < amount) {
            return Long.MAX_VALUE;
        }
        return current + amount;
    }

    private int minLevel() {
        // An empty level table makes both the minimum and the maximum 1, so every clamped level
        // becomes 1.
        return config.settings_levels.keySet().stream().min(Integer::compareTo).orElse(1);
    }

    private int maxLevel() {
        return config.settings_levels.keySet().stream().max(Integer::compareTo).orElse(1);
    }
}
