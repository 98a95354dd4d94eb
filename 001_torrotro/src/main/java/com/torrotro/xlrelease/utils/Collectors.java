/*
 * Provides a single toMap, built with Collector.of from HashMap::new, put as the accumulator and
 * putAll as the combiner.
 */
package com.torrotro.xlrelease.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors that, unlike java.util.stream.Collectors, accept null values (variables without a value).
 */
public final class Collectors {

    private Collectors() {
    }

    /**
     * Collects into a HashMap; a null value is kept and a repeated key takes the last value.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> keyMapper,
                                                            Function<? super T, ? extends U> valueMapper) {
        return Collector.<T, Map<K, U>>of(HashMap::new, (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
                (left, right) -> {
                    // When parallel parts are merged, the right part's value wins on shared keys,
                    // as a later put would in sequence.
                    left.putAll(right);
                    return left;
                });
    }
}
