package ru.pelririx.hclans.api;

import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface ClanSkullAPI {

    ItemStack createHead(String base64);

    CompletableFuture<ItemStack> createHeadAsync(String base64);

    ItemStack createHead(OfflinePlayer offlinePlayer);

    CompletableFuture<ItemStack> createHeadAsync(OfflinePlayer offlinePlayer);

    ItemStack applyHead(ItemStack itemStack, String base64);

    CompletableFuture<ItemStack> applyHeadAsync(ItemStack itemStack, String base64);

    ItemMeta applyHead(ItemMeta itemMeta, String base64);

    CompletableFuture<ItemMeta> applyHeadAsync(ItemMeta itemMeta, String base64);

    String getHeadValue(ItemStack itemStack);

    String getHeadValue(ItemMeta itemMeta);
}
