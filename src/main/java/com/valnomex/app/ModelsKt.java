/*
 * JSON helpers: str reads an optional non-blank string, and objects turns a JSON array into a list
 * of its object elements.
 */
package com.valnomex.app;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelsKt {
    public static final String str(JSONObject object, String key) {
        // isNull is true for a missing key and for an explicit JSON null, so both return null.
        // Empty or whitespace-only strings also become null.
        if (object.isNull(key)) {
            return null;
        }
        String value = object.optString(key);
        if (StringsKt.isBlank(value)) {
            return null;
        }
        return value;
    }

    public static final List<JSONObject> objects(JSONArray array) {
        try {
            // A null array yields an empty list rather than an error.
            if (array == null) {
                return CollectionsKt.emptyList();
            }
            IntRange indices = RangesKt.until(0, array.length());
            ArrayList list = new ArrayList<>(CollectionsKt.count(indices));
            IntIterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                // getJSONObject throws JSONException if an element is not an object, so the whole
                // call fails instead of skipping that element.
                list.add(array.getJSONObject(iterator.nextInt()));
            }
            return list;
        } catch (Throwable thrown) {
            // Any failure propagates as the original throwable, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
