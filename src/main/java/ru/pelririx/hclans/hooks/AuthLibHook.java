/*
 * Writes a custom head texture onto skull item meta and reads it back. applyTexture builds an
 * authlib GameProfile whose id is derived from the texture string and which carries a single
 * textures property, copies that property into a Paper PlayerProfile and sets the profile on the
 * meta. readTexture scans the meta's profile for a property named textures. The class keeps no
 * fields, so the two paths share nothing but the property name.
 */
package ru.pelririx.hclans.hooks;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class AuthLibHook {

    /**
     * Equal texture strings give the same profile UUID, so two heads built from the same value
     * carry identical profiles.
     */
    public void applyTexture(SkullMeta skullMeta, String textureValue) {
        skullMeta.setPlayerProfile(toPlayerProfile(createGameProfile(textureValue)));
    }

    /**
     * Returns an empty string, never null, when the meta is not a skull, has no profile or has no
     * textures property. Otherwise it returns the value of the first textures property the loop
     * reaches.
     */
    public String readTexture(ItemMeta itemMeta) {
        if (itemMeta instanceof SkullMeta skullMeta) {
            PlayerProfile playerProfile = skullMeta.getPlayerProfile();
            if (playerProfile == null) {
                return "";
            }
            for (ProfileProperty property : playerProfile.getProperties()) {
                if ("textures".equals(property.getName())) {
                    return property.getValue();
                }
            }
        }
        return "";
    }

    private GameProfile createGameProfile(String textureValue) {
        // nameUUIDFromBytes makes a type 3 UUID from the UTF-8 bytes, so the id depends only on
        // the texture string. A null textureValue throws here.
        GameProfile gameProfile = new GameProfile(
                UUID.nameUUIDFromBytes(textureValue.getBytes(StandardCharsets.UTF_8)),
                "hClans"
        );
        gameProfile.getProperties().put("textures", new Property("textures", textureValue));
        return gameProfile;
    }

    private PlayerProfile toPlayerProfile(GameProfile gameProfile) {
        PlayerProfile playerProfile = Bukkit.createProfile(gameProfile.getId(), gameProfile.getName());
        // Only properties under the textures key are copied. A signature is carried over only when
        // one is present. The two-argument Property built in createGameProfile has no signature,
        // so its copy goes through the unsigned branch.
        for (Property property : gameProfile.getProperties().get("textures")) {
            if (property.hasSignature()) {
                playerProfile.setProperty(new ProfileProperty(
                        property.getName(),
                        property.getValue(),
                        property.getSignature()
                ));
            } else {
                playerProfile.setProperty(new ProfileProperty(
                        property.getName(),
                        property.getValue()
                ));
            }
        }
        return playerProfile;
    }
}
