/*
 * Categories reported in OperationResult.type; the success factories always use SUCCESS.
 */
package ru.pelririx.hclans.api;

public enum ResultType {
    SUCCESS,
    VALIDATION_ERROR,
    NOT_FOUND,
    ALREADY_EXISTS,
    PERMISSION_DENIED,
    CANCELLED,
    STORAGE_ERROR
}
