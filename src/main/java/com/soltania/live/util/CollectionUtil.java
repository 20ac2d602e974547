/*
 * Maps a list into a new list through a caller-supplied converter, skipping null elements.
 */
package com.soltania.live.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Some collection utils
 */

public class CollectionUtil {
    public interface ITypeConverter<T, S> {
        S from(T value);
    }

    public static <T, S> List<S> convertToList(List<T> data, ITypeConverter<T, S> converter) {
        List<S> result = new ArrayList<>();
        for (T t : data) {
            // Because nulls are dropped, the result can be shorter than data; a null data list
            // throws on iteration.
            if (t != null)
                result.add(converter.from(t));
        }
        return result;
    }
}
