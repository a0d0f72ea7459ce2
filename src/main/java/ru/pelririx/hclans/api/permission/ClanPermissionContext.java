package ru.pelririx.hclans.api.permission;

import java.util.UUID;

import ru.pelririx.hclans.api.Clan;

/**
 * Контекст проверки прав, который передаётся во внешние resolver-ы.
 *
 * @param permissionId запрашиваемое право
 * @param clan клан, для которого проверяется право
 * @param actorId игрок, который выполняет действие
 * @param targetId целевой игрок, если действие направлено на конкретного участника
 */
public record ClanPermissionContext(
        String permissionId,
        Clan clan,
        UUID actorId,
        UUID targetId) {
}
