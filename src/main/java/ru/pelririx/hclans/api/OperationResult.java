/*
 * Immutable outcome of a clan operation: success flag, ResultType, action strings and named
 * placeholder values. Instances come only from the static factories; success factories always set
 * SUCCESS, failure factories the given type.
 */
package ru.pelririx.hclans.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OperationResult {

    public final boolean success;
    public final ResultType type;
    public final List<String> actions;
    public final Map<String, Object> placeholders;

    private OperationResult(boolean success, ResultType type, List<String> actions, Map<String, Object> placeholders) {
        this.success = success;
        this.type = type;
        // The caller's list and map are copied, then wrapped unmodifiable, so later caller changes
        // do not leak in; null becomes empty, and LinkedHashMap keeps placeholder insertion order.
        this.actions = Collections.unmodifiableList(actions == null ? Collections.emptyList() : new ArrayList<>(actions));
        this.placeholders = Collections.unmodifiableMap(placeholders == null ? Collections.emptyMap() : new LinkedHashMap<>(placeholders));
    }

    public static OperationResult success() {
        return new OperationResult(true, ResultType.SUCCESS, Collections.emptyList(), Collections.emptyMap());
    }

    public static OperationResult success(List<String> actions, Map<String, Object> placeholders) {
        return new OperationResult(true, ResultType.SUCCESS, actions, placeholders);
    }

    public static OperationResult failure(ResultType type) {
        return new OperationResult(false, type, Collections.emptyList(), Collections.emptyMap());
    }

    public static OperationResult failure(ResultType type, List<String> actions, Map<String, Object> placeholders) {
        return new OperationResult(false, type, actions, placeholders);
    }
}
