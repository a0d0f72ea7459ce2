/*
 * Checks numeric conditions for a player after PlaceholderAPI expansion. check walks an
 * id-to-expression map; evaluate expands placeholders, strips spaces and picks one operator;
 * parseCompare splits on that operator and compares both sides as doubles.
 */
package ru.pelririx.hclans.utils;

import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public final class ExpressionChecker {
    /**
     * Returns the key of the first entry, in the map's iteration order, whose expression is false.
     * Returns -1 when every expression holds or the map is empty.
     */
    public static Integer check(Player player, Map<Integer, String> expressions) {
        for (Map.Entry<Integer, String> entry : expressions.entrySet()) {
            if (!evaluate(player, entry.getValue())) return entry.getKey();
        }
        return -1;
    }

    private static boolean evaluate(Player player, String raw) {
        String expression = raw == null ? "" : raw;
        expression = PlaceholderAPI.setPlaceholders(player, expression).replace(" ", "");

        // Two-character operators are checked first so ">=" and "<=" are not read as ">" or "<"
        if (expression.contains(">=")) return parseCompare(expression, ">=", (a, b) -> a >= b);
        if (expression.contains("<=")) return parseCompare(expression, "<=", (a, b) -> a <= b);
        if (expression.contains("==")) return parseCompare(expression, "==", (a, b) -> a == b);
        if (expression.contains(">")) return parseCompare(expression, ">", (a, b) -> a > b);
        if (expression.contains("<")) return parseCompare(expression, "<", (a, b) -> a < b);
        // Text with no supported operator counts as a failed condition.
        return false;
    }

    private static boolean parseCompare(String expression, String operator, DoubleComparator comparator) {
        String[] parts = expression.split(operator);
        // Fails unless the operator splits the text into exactly two parts, e.g. "5>=3>=1" gives
        // three.
        if (parts.length != 2) return false;
        try {
            // A side that is not numeric, such as an unresolved placeholder, yields false instead
            // of an exception.
            return comparator.compare(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private interface DoubleComparator {
        boolean compare(double left, double right);
    }
}
