package ru.pelririx.hclans.hooks;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class AuthLibHook {

    public void applyTexture(SkullMeta skullMeta, String textureValue) {
        skullMeta.setPlayerProfile(toPlayerProfile(createGameProfile(textureValue)));
    }

    public String readTexture(ItemMeta itemMeta) {
        if (itemMeta instanceof SkullMeta skullMeta) {
            com.destroystokyo.paper.profile.PlayerProfile playerProfile = skullMeta.getPlayerProfile();
            if (playerProfile == null) {
                return "";
            }
            for (com.destroystokyo.paper.profile.ProfileProperty property : playerProfile.getProperties()) {
                if ("textures".equals(property.getName())) {
                    return property.getValue();
                }
            }
        }
        return "";
    }

    private com.mojang.authlib.GameProfile createGameProfile(String textureValue) {
        com.mojang.authlib.GameProfile gameProfile = new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes(textureValue.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "hClans"
        );
        gameProfile.getProperties().put("textures", new com.mojang.authlib.properties.Property("textures", textureValue));
        return gameProfile;
    }

    private com.destroystokyo.paper.profile.PlayerProfile toPlayerProfile(com.mojang.authlib.GameProfile gameProfile) {
        com.destroystokyo.paper.profile.PlayerProfile playerProfile = org.bukkit.Bukkit.createProfile(gameProfile.getId(), gameProfile.getName());
        for (com.mojang.authlib.properties.Property property : gameProfile.getProperties().get("textures")) {
            if (property.hasSignature()) {
                playerProfile.setProperty(new com.destroystokyo.paper.profile.ProfileProperty(
                        property.getName(),
                        property.getValue(),
                        property.getSignature()
                ));
            } else {
                playerProfile.setProperty(new com.destroystokyo.paper.profile.ProfileProperty(
                        property.getName(),
                        property.getValue()
                ));
            }
        }
        return playerProfile;
    }
}
