/*
 * Builds and reads player-head items from a player, a player name or UUID, a texture URL, a
 * texture hash or an encoded texture value, and writes such a value onto existing items or metas.
 * Each public method first tries XSkull and, if that throws or its async future fails, falls back
 * to the Bukkit SkullMeta owner API or to AuthLibHook for raw textures. Input strings pass through
 * requireValue and then toBase64Texture, so texture URLs and hashes reach XSkull as an encoded
 * payload while names and UUIDs pass unchanged. Only the synchronous createHead(String) caches
 * results, and one shared flag switches the AuthLibHook path off after its first failure.
 */
package ru.pelririx.hclans.managers;

import com.cryptomorin.xseries.profiles.builder.XSkull;
import com.cryptomorin.xseries.profiles.objects.Profileable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import ru.pelririx.hclans.api.ClanSkullAPI;
import ru.pelririx.hclans.hooks.AuthLibHook;

public final class ClanSkullManager implements ClanSkullAPI {

    /**
     * The 8-4-4-4-12 hex form, with or without its dashes; in the fallback path a value matching it
     * is resolved as a player UUID rather than as a name.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "^([0-9a-fA-F]{8})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{12})$"
    );
    /**
     * At least 32 hex characters in either case, other than an undashed UUID, counts as a bare
     * texture hash, which toBase64Texture prefixes with TEXTURE_URL.
     */
    private static final Pattern TEXTURE_HASH_PATTERN = Pattern.compile("^[0-9a-fA-F]{32,}$");
    private static final String TEXTURE_URL = "https://textures.minecraft.net/texture/";
    /**
     * The HTTP and schemeless forms are recognised so that toBase64Texture can rewrite them to the
     * TEXTURE_URL form before encoding.
     */
    private static final String TEXTURE_URL_HTTP = "http://textures.minecraft.net/texture/";
    private static final String TEXTURE_URL_PATH = "textures.minecraft.net/texture/";

    private final AuthLibHook authLibHook = new AuthLibHook();
    /**
     * Keyed by the converted profile value, so a bare hash and its full texture URL with the same
     * hash share one entry; entries are only added here, never removed, and each holds a clone.
     */
    private final ConcurrentHashMap<String, ItemStack> headCache = new ConcurrentHashMap<>();
    /**
     * Starts true and is set false the first time AuthLibHook throws; nothing here sets it back,
     * so after one failure texture fallbacks are skipped and reads return "". Being volatile, a
     * failure recorded on an async completion thread is seen by later callers.
     */
    private volatile boolean authLibAvailable = true;

    @Override
    public ItemStack createHead(String value) {
        String prepared = requireValue(value);
        String profileValue = xSkullValue(prepared);
        // A cached stack is handed out as a clone, and a clone is stored below, so callers who
        // change their item never alter the cache entry.
        ItemStack cached = headCache.get(profileValue);
        if (cached != null) return cached.clone();

        // The fallback gets the prepared string rather than profileValue, so applyTextureFallback
        // can still resolve a name or UUID itself before trying a raw texture.
        ItemStack created = tryXSkull(
            () -> XSkull.createItem()
                .profile(Profileable.detect(profileValue))
                .apply(),
            () -> applyTextureFallback(new ItemStack(headMaterial()), prepared)
        );
        // Fallback results are cached too, so a value that failed once keeps returning the
        // fallback head for the rest of this manager's life.
        headCache.put(profileValue, created.clone());
        return created;
    }

    @Override
    public CompletableFuture<ItemStack> createHeadAsync(String value) {
        String prepared = requireValue(value);
        String profileValue = xSkullValue(prepared);
        // Unlike createHead, the async path neither reads nor fills headCache. The try covers
        // failures while building the request, and handle covers failures of the future itself;
        // both end in the same texture fallback.
        try {
            return XSkull.createItem()
                .profile(Profileable.detect(profileValue))
                .applyAsync()
                .handle((item, error) -> error == null
                    ? item
                    : applyTextureFallback(new ItemStack(headMaterial()), prepared));
        } catch (RuntimeException | LinkageError ex) {
            return CompletableFuture.completedFuture(
                applyTextureFallback(new ItemStack(headMaterial()), prepared)
            );
        }
    }

    @Override
    public ItemStack createHead(OfflinePlayer player) {
        // A null player is rejected with IllegalArgumentException before either path; the fallback
        // sets the owning player on a fresh PLAYER_HEAD.
        OfflinePlayer safePlayer = requirePlayer(player);
        return tryXSkull(
            () -> XSkull.createItem()
                .profile(Profileable.of(safePlayer))
                .apply(),
            () -> createPlayerHead(safePlayer)
        );
    }

    @Override
    public CompletableFuture<ItemStack> createHeadAsync(OfflinePlayer player) {
        OfflinePlayer safePlayer = requirePlayer(player);
        try {
            return XSkull.createItem()
                .profile(Profileable.of(safePlayer))
                .applyAsync()
                .handle((item, error) -> error == null ? item : createPlayerHead(safePlayer));
        } catch (RuntimeException | LinkageError ex) {
            return CompletableFuture.completedFuture(createPlayerHead(safePlayer));
        }
    }

    @Override
    public ItemStack applyHead(ItemStack item, String value) {
        // requireItem swaps an AIR stack for a new PLAYER_HEAD, since AIR carries no meta to hold
        // a skin; any other item is used as given, and the fallback leaves non-skull metas
        // unchanged.
        ItemStack safeItem   = requireItem(item);
        String    prepared   = requireValue(value);
        String    profileValue = xSkullValue(prepared);
        return tryXSkull(
            () -> XSkull.of(safeItem)
                .profile(Profileable.detect(profileValue))
                .apply(),
            () -> applyTextureFallback(safeItem, prepared)
        );
    }

    @Override
    public CompletableFuture<ItemStack> applyHeadAsync(ItemStack item, String value) {
        ItemStack safeItem     = requireItem(item);
        String    prepared     = requireValue(value);
        String    profileValue = xSkullValue(prepared);
        try {
            return XSkull.of(safeItem)
                .profile(Profileable.detect(profileValue))
                .applyAsync()
                .handle((result, error) -> error == null
                    ? result
                    : applyTextureFallback(safeItem, prepared));
        } catch (RuntimeException | LinkageError ex) {
            return CompletableFuture.completedFuture(applyTextureFallback(safeItem, prepared));
        }
    }

    @Override
    public ItemMeta applyHead(ItemMeta meta, String value) {
        ItemMeta safeMeta    = requireMeta(meta);
        String   prepared    = requireValue(value);
        String   profileValue = xSkullValue(prepared);
        return tryXSkull(
            () -> XSkull.of(safeMeta)
                .profile(Profileable.detect(profileValue))
                .apply(),
            () -> applyTextureFallback(safeMeta, prepared)
        );
    }

    @Override
    public CompletableFuture<ItemMeta> applyHeadAsync(ItemMeta meta, String value) {
        ItemMeta safeMeta     = requireMeta(meta);
        String   prepared     = requireValue(value);
        String   profileValue = xSkullValue(prepared);
        try {
            return XSkull.of(safeMeta)
                .profile(Profileable.detect(profileValue))
                .applyAsync()
                .handle((result, error) -> error == null
                    ? result
                    : applyTextureFallback(safeMeta, prepared));
        } catch (RuntimeException | LinkageError ex) {
            return CompletableFuture.completedFuture(applyTextureFallback(safeMeta, prepared));
        }
    }

    @Override
    public String getHeadValue(ItemStack item) {
        // Reads the stored profile through XSkull; if that throws, it retries through the item's
        // meta, which can end in readTextureValue and return "".
        ItemStack safeItem = requireItem(item);
        try {
            return Profileable.of(safeItem).getProfileValue();
        } catch (RuntimeException | LinkageError ex) {
            return getHeadValue(safeItem.getItemMeta());
        }
    }

    @Override
    public String getHeadValue(ItemMeta meta) {
        ItemMeta safeMeta = requireMeta(meta);
        try {
            return Profileable.of(safeMeta).getProfileValue();
        } catch (RuntimeException | LinkageError ex) {
            return readTextureValue(safeMeta);
        }
    }

    /**
     * LinkageError is caught along with RuntimeException, so missing or mismatched XSkull classes
     * at runtime send the call to the fallback instead of failing it.
     */
    private <T> T tryXSkull(Supplier<T> xSkull, Supplier<T> fallback) {
        try {
            return xSkull.get();
        } catch (RuntimeException | LinkageError ex) {
            return fallback.get();
        }
    }

    private ItemStack createPlayerHead(OfflinePlayer player) {
        ItemStack item = new ItemStack(headMaterial());
        ItemMeta meta = item.getItemMeta();
        // When the meta is not a SkullMeta, the head is returned without an owner.
        if (meta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(player);
            item.setItemMeta(skullMeta);
        }
        return item;
    }

    private ItemStack applyTextureFallback(ItemStack item, String value) {
        // An AIR item is replaced because it has no meta; otherwise the caller's item is changed
        // in place and returned.
        ItemStack safeItem = item.getType() == Material.AIR ? new ItemStack(headMaterial()) : item;
        ItemMeta meta = safeItem.getItemMeta();
        safeItem.setItemMeta(applyTextureFallback(meta, value));
        return safeItem;
    }

    private ItemMeta applyTextureFallback(ItemMeta meta, String value) {
        // Non-skull metas come back untouched. A UUID or plain name sets the owning player and
        // stops here; only texture-like values go on to AuthLibHook as an encoded payload. For
        // example, "skull-Steve" strips to "Steve", which is not a texture value, so it is
        // resolved by name.
        if (!(meta instanceof SkullMeta skullMeta)) return meta;

        String stripped = stripPrefix(value);
        OfflinePlayer player = resolvePlayer(stripped);
        if (player != null) {
            skullMeta.setOwningPlayer(player);
            return skullMeta;
        }

        String textureValue = toBase64Texture(stripped);
        applyAuthLibFallback(skullMeta, textureValue);
        return skullMeta;
    }

    private OfflinePlayer resolvePlayer(String value) {
        // A name lookup happens only when the value does not look like a texture, so a hex string
        // of 32 or more characters is never treated as a player name.
        if (UUID_PATTERN.matcher(value).matches()) {
            return Bukkit.getOfflinePlayer(UUID.fromString(UUID_PATTERN.matcher(value).replaceFirst("$1-$2-$3-$4-$5")));
        }
        if (!isTextureValue(value)) {
            return Bukkit.getOfflinePlayer(value);
        }
        return null;
    }

    private boolean isTextureValue(String value) {
        // Prefixes are compared on the lowercased copy, so any letter case matches; the hash
        // pattern is already case-insensitive and runs on the original.
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith(TEXTURE_URL)
            || lower.startsWith(TEXTURE_URL_HTTP)
            || lower.startsWith(TEXTURE_URL_PATH)
            || lower.startsWith("eyj")
            || TEXTURE_HASH_PATTERN.matcher(value).matches();
    }

    private String stripPrefix(String value) {
        String trimmed = requireValue(value);
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // Only the first matching prefix is removed, and the remainder is trimmed, so "Base64-
        // abc" becomes "abc".
        for (String prefix : new String[]{"basehead-", "base64-", "texture-", "head-", "skull-"}) {
            if (lower.startsWith(prefix)) {
                return trimmed.substring(prefix.length()).trim();
            }
        }
        return trimmed;
    }

    // Turns texture URLs and hashes into a base64 textures payload; other values are returned as is.
    private String toBase64Texture(String value) {
        String raw = stripPrefix(value);
        String lower = raw.toLowerCase(Locale.ROOT);

        if (lower.startsWith(TEXTURE_URL_HTTP)) {
            raw = TEXTURE_URL + raw.substring(TEXTURE_URL_HTTP.length());
        } else if (lower.startsWith(TEXTURE_URL_PATH)) {
            raw = "https://" + raw;
        } else if (TEXTURE_HASH_PATTERN.matcher(raw).matches() && !UUID_PATTERN.matcher(raw).matches()) {
            raw = TEXTURE_URL + raw;
        }

        // Anything still not starting with TEXTURE_URL, such as a player name, a UUID or an
        // already encoded value, is returned unchanged; the check ignores case but the text keeps
        // its original case.
        if (!raw.toLowerCase(Locale.ROOT).startsWith(TEXTURE_URL)) {
            return raw;
        }

        // The URL is placed in a minimal textures JSON object whose UTF-8 bytes are
        // Base64-encoded, giving the payload form that XSkull and AuthLibHook receive.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + raw + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private String xSkullValue(String value) {
        return toBase64Texture(value);
    }

    private void applyAuthLibFallback(SkullMeta meta, String textureValue) {
        // Once the flag is false the texture is not applied and the meta is returned without a
        // skin.
        if (!authLibAvailable) return;
        try {
            authLibHook.applyTexture(meta, textureValue);
        } catch (RuntimeException | LinkageError ex) {
            authLibAvailable = false;
        }
    }

    private String readTextureValue(ItemMeta meta) {
        // Returns "" both when AuthLibHook is already known to be unusable and when this read is
        // the one that fails.
        if (!authLibAvailable) return "";
        try {
            return authLibHook.readTexture(meta);
        } catch (RuntimeException | LinkageError ex) {
            authLibAvailable = false;
            return "";
        }
    }

    private Material headMaterial() {
        return Material.PLAYER_HEAD;
    }

    private String requireValue(String value) {
        // Whitespace-only input counts as empty; the returned value is trimmed, so every later
        // step sees no surrounding spaces.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Значение головы не может быть пустым.");
        }
        return value.trim();
    }

    private OfflinePlayer requirePlayer(OfflinePlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("Игрок не может быть null");
        }
        return player;
    }

    private ItemStack requireItem(ItemStack item) {
        return item.getType() == Material.AIR ? new ItemStack(headMaterial()) : item;
    }

    private ItemMeta requireMeta(ItemMeta meta) {
        return meta;
    }
}
