/*
 * Built-in clan permission constants, each holding its string id in a public final field that
 * callers read directly.
 */
package ru.pelririx.hclans.api.permission;

/**
 * Встроенные идентификаторы клановых прав.
 */
public enum ClanPermission {

    INVITE("hclans.invite"),
    KICK("hclans.kick"),
    DELETE("hclans.delete"),
    LEAVE("hclans.leave"),
    REQUEST_ACCEPT("hclans.request.accept"),
    REQUEST_DENY("hclans.request.deny"),
    REQUEST_EXPIRE("hclans.request.expire");

    public final String id;

    ClanPermission(String id) {
        this.id = id;
    }
}
