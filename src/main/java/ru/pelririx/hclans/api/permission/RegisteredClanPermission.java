package ru.pelririx.hclans.api.permission;

/**
 * Публичное описание зарегистрированного кланового права.
 *
 * @param id идентификатор права
 * @param builtIn признак встроенного права, а не права аддона
 */
public record RegisteredClanPermission(String id, boolean builtIn) {
}
