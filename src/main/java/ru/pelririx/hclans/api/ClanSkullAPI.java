/*
 * Builds and reads player-head items from a string value or an OfflinePlayer. Each builder has a
 * synchronous form and an Async form returning a CompletableFuture. The getHeadValue methods read
 * that string back from an item or its meta.
 */
package ru.pelririx.hclans.api;

import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface ClanSkullAPI {

    ItemStack createHead(String value);

    CompletableFuture<ItemStack> createHeadAsync(String value);

    ItemStack createHead(OfflinePlayer offlinePlayer);

    CompletableFuture<ItemStack> createHeadAsync(OfflinePlayer offlinePlayer);

    ItemStack applyHead(ItemStack itemStack, String value);

    CompletableFuture<ItemStack> applyHeadAsync(ItemStack itemStack, String value);

    ItemMeta applyHead(ItemMeta itemMeta, String value);

    CompletableFuture<ItemMeta> applyHeadAsync(ItemMeta itemMeta, String value);

    String getHeadValue(ItemStack itemStack);

    String getHeadValue(ItemMeta itemMeta);
}
