package com.valnomex.app;

import F1.r_2;

import V1.a_2;

import Y1.m_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelsKt {
    public static final String str(JSONObject object, String key) {
        if (object.isNull(key)) {
            return null;
        }
        String strOptString = object.optString(key);
        if (m_2.X(strOptString)) {
            return null;
        }
        return strOptString;
    }

    public static final List<JSONObject> objects(JSONArray array) {
        try {
            if (array == null) {
                return r_2.f;
            }
            a_2 indices = p2.l_2.d0(0, array.length());
            ArrayList list = new ArrayList<>(F1.k_2.V(indices));
            Iterator iterator = indices.iterator();
            while (((V1.b_2) iterator).h) {
                list.add(array.getJSONObject(((V1.b_2) iterator).a()));
            }
            return list;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
