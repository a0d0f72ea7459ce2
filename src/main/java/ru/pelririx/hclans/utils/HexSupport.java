/*
 * Turns config colour codes into section-sign codes in two passes: hex colours first, then
 * single-character ampersand codes on that result.
 */
package ru.pelririx.hclans.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HexSupport {
    /** &#RRGGBB или просто #RRGGBB. */
    private static final Pattern HEX_PATTERN = Pattern.compile("&?#([0-9a-fA-F]{6})");
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /** Переводит цветовые коды конфига в legacy-форму с §; null даёт пустую строку. */
    public static String format(String text) {
        if (text == null) return "";
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder hex = new StringBuilder("§x");
            // Each of the six digits gets its own § after §x, so #FDBE00 becomes §x§F§D§B§E§0§0,
            // with the digits' case kept.
            for (char digit : matcher.group(1).toCharArray()) hex.append('§').append(digit);
            matcher.appendReplacement(result, hex.toString());
        }
        matcher.appendTail(result);
        // &a becomes §a and &l becomes §l; an ampersand before any other character, such as &&, is
        // left as it is.
        return LEGACY_PATTERN.matcher(result).replaceAll("§$1");
    }
}
