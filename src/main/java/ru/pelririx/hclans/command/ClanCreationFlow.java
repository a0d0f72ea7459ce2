/*
 * Runs a chest-menu editor where a player styles a new clan's display name before the clan is
 * created. openForName checks the creation conditions and the name, builds a per-player session
 * from a saved draft or the config defaults, and opens a menu drawn from the configured menu
 * items. Clicks toggle bold, italic and underline, cycle three colour indices through the
 * configured palette, or pick a font, and each change redraws the same inventory. Confirm turns
 * the session into a gradient-coloured name and asks the clan manager to create the clan. Closing
 * the menu without confirming keeps the choices as a draft, while confirm and cancel discard both
 * the session and the draft.
 */
package ru.pelririx.hclans.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.hclans.actions.ActionExecutor;
import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.api.OperationResult;
import ru.pelririx.hclans.config.Config;
import ru.pelririx.hclans.managers.ClanManager;
import ru.pelririx.hclans.utils.HexSupport;

public final class ClanCreationFlow implements Listener {
    private Config config;
    private ClanManager clanManager;
    private ClanSkullAPI clanSkullAPI;
    private ActionExecutor actionExecutor;
    /**
     * Open menu sessions keyed by player UUID; an entry exists while that player's creation menu
     * is in use, and onClick closes the menu when the entry is missing.
     */
    private final Map<UUID, CreationSession> sessions = new LinkedHashMap<>();
    /**
     * Style choices saved when a menu is closed without confirming, so the next openForName
     * restores them instead of the config defaults; confirm and cancel delete the entry.
     */
    private final Map<UUID, CreationDraft> drafts = new ConcurrentHashMap<>();
    /**
     * Lookup from slot to item for clicks; if two configured items list the same slot, the later
     * one in the config list wins.
     */
    private final Map<Integer, Config.CreationMenuItem> itemsBySlot = new HashMap<>();
    /**
     * Parsed Material values keyed by upper-cased name, filled lazily by itemStack.
     */
    private final Map<String, Material> materials = new HashMap<>();

    public ClanCreationFlow(Config config, ClanManager clanManager, ClanSkullAPI clanSkullAPI) {
        reload(config, clanManager, clanSkullAPI);
    }

    /**
     * Replaces the config and services and rebuilds the slot map; open sessions are kept, but
     * their inventories are only redrawn on the next click that changes state.
     */
    public void reload(Config config, ClanManager clanManager, ClanSkullAPI clanSkullAPI) {
        this.config = config;
        this.clanManager = clanManager;
        this.clanSkullAPI = clanSkullAPI;
        this.actionExecutor = config.actionExecutor;
        itemsBySlot.clear();

        for (Config.CreationMenuItem item : config.settings_creationMenuItems) {
            for (int slot : item.slots()) {
                itemsBySlot.put(slot, item);
            }
        }

        // Empties the material cache so it only holds names parsed since this reload.
        materials.clear();
    }

    public void openForName(Player player, String clanName) {
        if (player == null) {
            return;
        }

        // Creation conditions are checked before the name; a failed condition's actions run with
        // all eight placeholder arguments empty and no session is created.
        Config.CreateCondition failedCondition = config.failedCreateCondition(player);
        if (failedCondition != null) {
            actionExecutor.execute(player, failedCondition.actions(), player.getLocation(), "", "", "", "", "", "", "", "");
            return;
        }

        // The name is validated before any menu opens; on failure the result goes to
        // config.executeResult and nothing is stored.
        OperationResult validation = clanManager.validateClanCreation(player.getUniqueId(), clanName);
        if (!validation.success) {
            config.executeResult(player, validation);
            return;
        }

        // A saved draft restores the font, colour indices and style flags; without one the config
        // defaults apply and all three styles start off.
        CreationDraft draft = drafts.get(player.getUniqueId());
        CreationSession session = new CreationSession(clanName,
                draft == null ? config.settings_creationDefaultFont : draft.fontId,
                draft == null ? config.settings_creationDefaultFirstColorIndex : draft.firstColorIndex,
                draft == null ? config.settings_creationDefaultSecondColorIndex : draft.secondColorIndex,
                draft == null ? config.settings_creationDefaultThirdColorIndex : draft.thirdColorIndex,
                draft != null && draft.bold,
                draft != null && draft.italic,
                draft != null && draft.underline);
        // Stored before the menu opens so that clicks on the new inventory find a session for this
        // player.
        sessions.put(player.getUniqueId(), session);
        openMenu(player, session);
        actionExecutor.execute(player, config.actions_creation_menuOpened, player.getLocation(), "", "", "", "", "", "", "", "");
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory topInventory = event.getInventory();
        if (!(topInventory.getHolder() instanceof CreationHolder holder)) {
            return;
        }

        // The holder records who the menu was built for, so another viewer of the same inventory
        // is ignored.
        if (!holder.playerId.equals(player.getUniqueId())) {
            return;
        }

        // Cancelled before the slot check, so the owner's clicks in their own lower inventory are
        // blocked too and no item can move in or out of the menu.
        event.setCancelled(true);
        // Raw slots at or beyond the top inventory's size belong to the player's own inventory;
        // with a 27-slot menu, raw slot 27 is the first of those.
        if (event.getRawSlot() >= topInventory.getSize()) {
            return;
        }

        CreationSession session = sessions.get(player.getUniqueId());
        // Without a session the menu is stale, so it is closed instead of responding.
        if (session == null) {
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();
        Config.CreationMenuItem item = itemsBySlot.get(slot);
        if (item == null) {
            return;
        }

        handleItemClick(player, event, session, item);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        if (!(event.getInventory().getHolder() instanceof CreationHolder holder)) {
            return;
        }

        if (!holder.playerId.equals(player.getUniqueId())) {
            return;
        }

        // The session is saved as a draft before removal. Confirm and cancel remove the session
        // before closing the inventory, so the close event they trigger saves nothing.
        CreationSession session = sessions.get(player.getUniqueId());
        if (session != null) {
            drafts.put(player.getUniqueId(), session.toDraft());
        }
        sessions.remove(player.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the session is dropped; any draft for this player stays in the map.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    private void openMenu(Player player, CreationSession session) {
        int size = config.settings_creationMenuSize;
        // A new holder for each opening ties the inventory to this player; both the holder and the
        // session keep the inventory, so getInventory works and clicks can redraw it in place.
        CreationHolder holder = new CreationHolder(player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, size, config.settings_creationMenuTitle);
        holder.inventory = inventory;
        session.inventory = inventory;
        renderMenu(inventory, session);
        player.openInventory(inventory);
    }

    private void renderMenu(Inventory inventory, CreationSession session) {
        int size = inventory.getSize();
        // Clears and redraws every configured item, so one state change shows on all items at
        // once.
        inventory.clear();

        for (Config.CreationMenuItem item : config.settings_creationMenuItems) {
            for (int slot : item.slots()) {
                // Slots outside the inventory size are skipped instead of being passed to setItem.
                if (slot < 0 || slot >= size) {
                    continue;
                }

                inventory.setItem(slot, item(
                        material(item, session),
                        displayName(item, session),
                        lore(item, session),
                        session,
                        fontName(item, session),
                        color(item, session),
                        item.name(),
                        item.example()));
            }
        }
    }

    private void refreshMenu(CreationSession session) {
        if (session.inventory != null) {
            renderMenu(session.inventory, session);
        }
    }

    /**
     * Builds one stack and runs the display name and every lore line through the same placeholder
     * substitution and HexSupport formatting.
     */
    private ItemStack item(String materialName, String displayName, List<String> lore, CreationSession session, String fontName, String color, String name, String example) {
        ItemStack stack = itemStack(materialName);

        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(formatMenuText(displayName, session, fontName, color, name, example));
        List<String> formattedLore = new ArrayList<>();
        for (String line : lore) {
            formattedLore.add(formatMenuText(line, session, fontName, color, name, example));
        }
        meta.setLore(formattedLore);
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack itemStack(String materialName) {
        // Names starting with basehead- in any case go to the skull API unchanged.
        if (materialName != null && materialName.toLowerCase(Locale.ROOT).startsWith("basehead-")) {
            return clanSkullAPI.createHead(materialName);
        }

        // Other names are upper-cased and resolved with Material.valueOf: "stone" becomes STONE,
        // while an unknown name makes valueOf throw IllegalArgumentException and no cache entry is
        // stored.
        String normalizedMaterialName = materialName.toUpperCase(Locale.ROOT);
        Material material = materials.computeIfAbsent(normalizedMaterialName, Material::valueOf);
        return new ItemStack(material);
    }

    private String formatMenuText(String value, CreationSession session, String fontName, String color, String name, String example) {
        return HexSupport.format(replaceMenuPlaceholders(value, session, fontName, color, name, example));
    }

    private String replaceMenuPlaceholders(String value, CreationSession session, String fontName, String color, String name, String example) {
        // {color} and {colorValue} both receive the same colour string, and a missing session or
        // value becomes empty text.
        String clanName = session == null ? "" : session.clanName;
        String result = value
                .replace("{clan}", clanName)
                .replace("{font}", fontName == null ? "" : fontName)
                .replace("{color}", color == null ? "" : color)
                .replace("{colorValue}", color == null ? "" : color)
                .replace("{name}", name == null ? "" : name)
                .replace("{example}", example == null ? "" : example);
        // formatDisplayName builds a gradient per code point, so it is only called when the text
        // contains {preview}.
        if (result.contains("{preview}")) {
            result = result.replace("{preview}", session == null ? "" : formatDisplayName(session));
        }
        return result;
    }

    private String displayName(Config.CreationMenuItem item, CreationSession session) {
        // Font items show the font's display name, or the raw id when the font is not configured,
        // in the selected colour when it matches the session's font; for example type font_Gothic
        // gives id gothic, and a session font of "GOTHIC" still counts as selected because of
        // equalsIgnoreCase.
        String fontId = fontId(item.type());
        if (fontId != null) {
            Config.CreationFont font = config.settings_creationFonts.get(fontId.toLowerCase(Locale.ROOT));
            String color = fontId.equalsIgnoreCase(session.fontId) ? config.settings_creationFontItem.selectedColor() : config.settings_creationFontItem.color();
            return color + (font == null ? fontId : font.displayName());
        }
        // Style items show their own name in the enable or disable colour; any other item keeps
        // its configured display name.
        if (isStyle(item)) {
            String color = styleEnabled(item, session) ? config.settings_creationStyleItem.enableColor() : config.settings_creationStyleItem.disableColor();
            return color + item.name();
        }
        return item.displayName();
    }

    private String material(Config.CreationMenuItem item, CreationSession session) {
        // A material set on the item wins; otherwise the shared font, style or colour item
        // settings supply it, and STONE is the last fallback.
        if (item.material() != null) {
            return item.material();
        }

        if (fontId(item.type()) != null) {
            return config.settings_creationFontItem.material();
        }
        if (isStyle(item)) {
            return styleEnabled(item, session) ? config.settings_creationStyleItem.enableMaterial() : config.settings_creationStyleItem.disableMaterial();
        }
        if (isColorItem(item)) {
            return config.settings_creationColorItem.material();
        }

        return "STONE";
    }

    private List<String> lore(Config.CreationMenuItem item, CreationSession session) {
        // A non-empty configured lore wins over the shared defaults; the final return gives back
        // that same empty list.
        if (!item.lore().isEmpty()) {
            return item.lore();
        }

        if (fontId(item.type()) != null) {
            return config.settings_creationFontItem.lore();
        }
        if (isStyle(item)) {
            return styleEnabled(item, session) ? config.settings_creationStyleItem.enableLore() : config.settings_creationStyleItem.disableLore();
        }
        if (isColorItem(item)) {
            return config.settings_creationColorItem.lore();
        }

        return item.lore();
    }

    private String fontName(Config.CreationMenuItem item, CreationSession session) {
        String fontId = fontId(item.type());
        // Font items report their own font; every other item reports the session's current font,
        // and an id missing from the font map gives an empty string.
        Config.CreationFont font = fontId != null ? config.settings_creationFonts.get(fontId.toLowerCase(Locale.ROOT)) : config.settings_creationFonts.get(session.fontId.toLowerCase(Locale.ROOT));
        return font == null ? "" : font.displayName();
    }

    private String color(Config.CreationMenuItem item, CreationSession session) {
        // Only the three colour items get a hex value for {color}; every other item gets an empty
        // string.
        if (isType(item, "first_color")) {
            return firstColor(session);
        }
        if (isType(item, "second_color")) {
            return secondColor(session);
        }
        if (isType(item, "third_color")) {
            return thirdColor(session);
        }
        return "";
    }

    private void handleItemClick(Player player, InventoryClickEvent event, CreationSession session, Config.CreationMenuItem item) {
        // The item's general actions run on every click; a left or right click then adds its own
        // actions and may swap in its own type, and other click kinds such as middle-click use the
        // base type only.
        executeItemActions(player, item.actions(), session, item);

        if (event.isLeftClick()) {
            executeItemActions(player, item.actionsLeft(), session, item);
            // A null typeLeft falls back to the base type, so an item of type font_x without
            // typeLeft still selects that font on left click.
            executeItemType(player, event, session, item.typeLeft() == null ? item.type() : item.typeLeft());
            return;
        }

        if (event.isRightClick()) {
            executeItemActions(player, item.actionsRight(), session, item);
            executeItemType(player, event, session, item.typeRight() == null ? item.type() : item.typeRight());
            return;
        }

        executeItemType(player, event, session, item.type());
    }

    private void executeItemType(Player player, InventoryClickEvent event, CreationSession session, String type) {
        // Every branch except confirm and cancel changes the session and redraws; a type that
        // matches no case and does not start with font_ does nothing.
        switch (normalizedType(type)) {
            case "bold" -> {
                session.bold = !session.bold;
                refreshMenu(session);
            }
            case "italic" -> {
                session.italic = !session.italic;
                refreshMenu(session);
            }
            case "underline" -> {
                session.underline = !session.underline;
                refreshMenu(session);
            }
            case "first_color" -> {
                // Right click steps backward through the palette and any other click steps
                // forward, whichever of the item's types was chosen.
                session.firstColorIndex = nextIndex(session.firstColorIndex, config.settings_creationColors.size(), event.isRightClick());
                refreshMenu(session);
            }
            case "second_color" -> {
                session.secondColorIndex = nextIndex(session.secondColorIndex, config.settings_creationColors.size(), event.isRightClick());
                refreshMenu(session);
            }
            case "third_color" -> {
                session.thirdColorIndex = nextIndex(session.thirdColorIndex, config.settings_creationColors.size(), event.isRightClick());
                refreshMenu(session);
            }
            case "confirm" -> confirm(player, session);
            case "cancel" -> cancel(player);
            default -> {
                String fontId = fontId(type);
                if (fontId != null) {
                    // The id is stored without checking the font map; formatDisplayName then uses
                    // the plain clan name for an unknown font.
                    session.fontId = fontId;
                    refreshMenu(session);
                }
            }
        }
    }

    private void executeItemActions(Player player, List<String> actions, CreationSession session, Config.CreationMenuItem item) {
        if (actions == null || actions.isEmpty()) {
            return;
        }

        // Actions get the same placeholders as item text but no HexSupport formatting.
        List<String> formattedActions = new ArrayList<>();
        String fontName = fontName(item, session);
        String color = color(item, session);
        for (String action : actions) {
            formattedActions.add(replaceMenuPlaceholders(action, session, fontName, color, item.name(), item.example()));
        }
        // The clan name is also passed as the executor's second placeholder argument.
        actionExecutor.execute(player, formattedActions, player.getLocation(), "", session.clanName, "", "", "", "", "", "");
    }

    private void confirm(Player player, CreationSession session) {
        // The display name is built while the session still holds its style, and the session is
        // removed before the inventory closes so onClose stores no draft.
        String displayName = formatDisplayName(session);
        sessions.remove(player.getUniqueId());
        drafts.remove(player.getUniqueId());
        player.closeInventory();

        // The actual creation happens here, after the menu is gone, and the result is reported
        // through config.executeResult.
        OperationResult result = clanManager.createClan(player.getUniqueId(), session.clanName, displayName);
        config.executeResult(player, result);
    }

    private void cancel(Player player) {
        // Same order as confirm: session and draft go first, so closing the inventory saves no
        // draft.
        sessions.remove(player.getUniqueId());
        drafts.remove(player.getUniqueId());
        player.closeInventory();
        actionExecutor.execute(player, config.actions_creation_cancelled, player.getLocation(), "", "", "", "", "", "", "", "");
    }

    private String formatDisplayName(CreationSession session) {
        // Applies the font to the clan name, then writes a colour before every code point, so the
        // gradient spans the whole name; for "abc" the progress values are 0, 0.5 and 1, giving
        // the first, second and third colour.
        Config.CreationFont font = config.settings_creationFonts.get(session.fontId.toLowerCase(Locale.ROOT));
        String fontName = font == null ? session.clanName : font.apply(session.clanName);
        // Code points, not chars, so a character outside the Basic Multilingual Plane, which a
        // font may produce, is not split into halves.
        int[] codePoints = fontName.codePoints().toArray();
        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < codePoints.length; index++) {
            // A one-character name would give 0/0, so it takes progress 0, which is the first
            // colour.
            builder.append(gradientColor(session, codePoints.length == 1 ? 0D : (double) index / (codePoints.length - 1)));
            // Style codes come after each colour because in Minecraft's legacy formatting a colour
            // code resets bold, italic and underline.
            if (session.bold) {
                builder.append("&l");
            }
            if (session.italic) {
                builder.append("&o");
            }
            if (session.underline) {
                builder.append("&n");
            }
            builder.appendCodePoint(codePoints[index]);
        }

        return builder.toString();
    }

    private String firstColor(CreationSession session) {
        // The index is clamped to the last palette entry, so an index beyond a shortened palette
        // shows the last colour; index 7 with 5 colours gives entry 4.
        return config.settings_creationColors.get(Math.min(session.firstColorIndex, config.settings_creationColors.size() - 1));
    }

    private String secondColor(CreationSession session) {
        return config.settings_creationColors.get(Math.min(session.secondColorIndex, config.settings_creationColors.size() - 1));
    }

    private String thirdColor(CreationSession session) {
        return config.settings_creationColors.get(Math.min(session.thirdColorIndex, config.settings_creationColors.size() - 1));
    }

    // First half blends first into second color, second half blends second into third.
    private String gradientColor(CreationSession session, double progress) {
        // Progress 0.25 becomes 0.5 between the first and second colours, 0.75 becomes 0.5 between
        // the second and third, and exactly 0.5 lands on the second colour.
        if (progress <= 0.5D) {
            return interpolateHex(firstColor(session), secondColor(session), progress * 2D);
        }
        return interpolateHex(secondColor(session), thirdColor(session), (progress - 0.5D) * 2D);
    }

    private int nextIndex(int currentIndex, int size, boolean backward) {
        // Wraps at both ends: with 4 colours, forward from 3 gives 0 and backward from 0 gives 3;
        // a palette of one or zero entries always gives 0.
        if (size <= 1) {
            return 0;
        }

        int nextIndex = backward ? currentIndex - 1 : currentIndex + 1;
        if (nextIndex < 0) {
            return size - 1;
        }
        if (nextIndex >= size) {
            return 0;
        }
        return nextIndex;
    }

    private boolean isType(Config.CreationMenuItem item, String type) {
        return normalizedType(item.type()).equals(type);
    }

    private boolean isColorItem(Config.CreationMenuItem item) {
        return isType(item, "first_color") || isType(item, "second_color") || isType(item, "third_color");
    }

    private String normalizedType(String type) {
        // Null becomes empty and matches no type; trimming and lower-casing make " Bold " equal to
        // "bold".
        return type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    }

    private String fontId(String type) {
        // "font_Gothic" gives "gothic", "font_" gives an empty id, and any other type gives null,
        // which callers read as "not a font item".
        String normalizedType = normalizedType(type);
        if (!normalizedType.startsWith("font_")) {
            return null;
        }

        return normalizedType.substring("font_".length());
    }

    private boolean isStyle(Config.CreationMenuItem item) {
        return isType(item, "bold") || isType(item, "italic") || isType(item, "underline");
    }

    private boolean styleEnabled(Config.CreationMenuItem item, CreationSession session) {
        // Without a session every style counts as off, and any item that is not one of the three
        // style types reports false.
        if (session == null) {
            return false;
        }
        if (isType(item, "bold")) {
            return session.bold;
        }
        if (isType(item, "italic")) {
            return session.italic;
        }
        return isType(item, "underline") && session.underline;
    }

    private String interpolateHex(String from, String to, double progress) {
        // Blends each 8-bit channel separately; from #FF0000 to #0000FF at 0.5, red is
        // round(127.5) = 128 and blue is round(127.5) = 128, giving #800080.
        int fromValue = parseHex(from);
        int toValue = parseHex(to);

        int red = interpolate((fromValue >> 16) & 0xFF, (toValue >> 16) & 0xFF, progress);
        int green = interpolate((fromValue >> 8) & 0xFF, (toValue >> 8) & 0xFF, progress);
        int blue = interpolate(fromValue & 0xFF, toValue & 0xFF, progress);

        return String.format("#%02X%02X%02X", red, green, blue);
    }

    private int parseHex(String color) {
        // Every '#' is removed, so "#A1B2C3" and "A1B2C3" both parse; other non-hex text makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(color.replace("#", ""), 16);
    }

    private int interpolate(int from, int to, double progress) {
        // Math.round rounds halves up, so the midpoint between 0 and 255 is 128.
        return (int) Math.round(from + (to - from) * progress);
    }

    /**
     * Mutable per-player state that clicks edit; clanName stays fixed for the session, and
     * inventory is the menu that each change redraws.
     */
    private static final class CreationSession {
        private final String clanName;
        private String fontId;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private int firstColorIndex;
        private int secondColorIndex;
        private int thirdColorIndex;
        private Inventory inventory;

        private CreationSession(String clanName, String fontId, int firstColorIndex, int secondColorIndex, int thirdColorIndex, boolean bold, boolean italic, boolean underline) {
            this.clanName = clanName;
            this.fontId = fontId;
            this.firstColorIndex = firstColorIndex;
            this.secondColorIndex = secondColorIndex;
            this.thirdColorIndex = thirdColorIndex;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        /**
         * Copies everything except the clan name and inventory, so a draft can be applied to a
         * different name later.
         */
        private CreationDraft toDraft() {
            return new CreationDraft(fontId, firstColorIndex, secondColorIndex, thirdColorIndex, bold, italic, underline);
        }
    }

    /**
     * Snapshot of style choices kept between menu openings.
     */
    private record CreationDraft(String fontId, int firstColorIndex, int secondColorIndex, int thirdColorIndex, boolean bold, boolean italic, boolean underline) {
    }

    /**
     * Marks an inventory as a creation menu and records its owner; onClick and onClose recognise
     * menus by this holder type, not by title.
     */
    private static final class CreationHolder implements InventoryHolder {
        private final UUID playerId;
        private Inventory inventory;

        private CreationHolder(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public @NotNull Inventory getInventory() {
            // Null until openMenu assigns it right after the inventory is created.
            return inventory;
        }
    }
}
