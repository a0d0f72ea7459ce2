package ru.pelririx.hclans.api.permission;

/**
 * Аддон-провайдер для клановых прав.
 */
public interface ClanPermissionResolver {

    /**
     * Проверяет, разрешено ли выполнить действие.
     *
     * @param context контекст проверки
     * @return `true`, если действие разрешено внешней системой
     */
    boolean hasPermission(ClanPermissionContext context);
}
