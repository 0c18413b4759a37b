/*
 * Keeps session data, VIP expiry, a generated device id, playback positions and two JSON-array
 * lists (continue watching and recent channels) in one private SharedPreferences file. Every
 * accessor uses the static sp that init sets, so init must run before any other call. List reads
 * fall back to an empty list when the stored text doesn't parse. List writes rebuild the whole
 * list with the new entry first, drop its older duplicate and cap the length.
 */
package com.valnomex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persistencia local ligera (SharedPreferences guardando JSON). */
public final class Prefs {

    public static final Prefs INSTANCE = new Prefs();

    private Prefs() {}

    /**
     * Set only by init(); every accessor below throws NullPointerException until init() has run,
     * which is why ValnoMexApp.onCreate calls it first.
     */
    private static SharedPreferences sp;

    public void init(Context context) {
        sp = context.getSharedPreferences("valnomex", Context.MODE_PRIVATE);
    }

    public String getToken() { return sp.getString("token", null); }
    public void setToken(String t) { sp.edit().putString("token", t).apply(); }
    public String getUserEmail() { return sp.getString("email", null); }
    public void setUserEmail(String e) { sp.edit().putString("email", e).apply(); }
    /**
     * Device id, playback positions and both lists survive this logout.
     */
    public void clearSession() { sp.edit().remove("token").remove("email").remove("vip").apply(); }

    /** Vigencia VIP guardada, o 0 si no hay. */
    public void setVipExpiresAt(long at) { sp.edit().putLong("vip", at).apply(); }
    public long getVipExpiresAt() { return sp.getLong("vip", 0L); }

    /** Identificador estable del dispositivo, generado la primera vez. */
    public String getDeviceId() {
        String id = sp.getString("deviceId", null);
        // apply writes to disk in the background but updates the in-memory map at once, so the
        // next call already returns this id instead of generating another.
        if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("deviceId", id).apply(); }
        return id;
    }

    // ---- Seguir viendo: lista JSON de objetos {key,position,duration,updated,...}
    public List<JSONObject> continueWatching() {
        JSONArray arr;
        try {
            arr = new JSONArray(sp.getString("continue", "[]"));
        } catch (Throwable e) {
            arr = new JSONArray();
        }
        List<JSONObject> out = new ArrayList<>();
        try {
            // An element that isn't a JSON object makes getJSONObject throw, and sneakyThrow lets
            // that checked exception leave undeclared.
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return out;
    }

    /** Guarda progreso. Cerca del final (93%) se considera visto y se quita. */
    public void savePosition(String key, long position, long duration, JSONObject meta) {
        // Example: with duration 100000, position 94000 exceeds 93000, so the item counts as
        // watched and its stored position resets to 0. A duration of 0 or less never counts as
        // watched.
        boolean watched = duration > 0 && position > duration * 0.93;
        sp.edit().putLong("pos:" + key, watched ? 0 : position).apply();
        // With no meta only the position is saved and the list is left as it was.
        if (meta == null) return;

        List<JSONObject> list = continueWatching();
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject o : list) if (!key.equals(o.optString("key"))) kept.add(o);
        // The old entry is already filtered out, so a watched item, or one at 60_000 or less,
        // simply drops out of the list.
        if (!watched && position > 60_000) {
            try {
                meta.put("key", key).put("position", position).put("duration", duration)
                        .put("updated", System.currentTimeMillis());
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            kept.add(0, meta);
        }
        // The newest entry is first, so the cap keeps the 20 most recently saved.
        JSONArray out = new JSONArray(kept.subList(0, Math.min(kept.size(), 20)));
        sp.edit().putString("continue", out.toString()).apply();
    }

    public long position(String key) { return sp.getLong("pos:" + key, 0); }

    public Integer progress(String key) {
        for (JSONObject o : continueWatching()) {
            if (key.equals(o.optString("key"))) {
                long dur = o.optLong("duration");
                // Example: position 30000 and duration 120000 give 25. The product is computed in
                // long before the division.
                if (dur > 0) return (int) (o.optLong("position") * 100 / dur);
                return null;
            }
        }
        return null;
    }

    /** Canales usados recientemente (más reciente primero). */
    public List<JSONObject> recentChannels() {
        JSONArray arr;
        try {
            arr = new JSONArray(sp.getString("recentCh", "[]"));
        } catch (Throwable e) {
            arr = new JSONArray();
        }
        List<JSONObject> out = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return out;
    }

    /** Añade/sube un canal al inicio del historial (sin duplicados, máx. 12). */
    public void addRecentChannel(JSONObject ch) {
        // A channel with no id gets "" from optString, so id-less channels replace one another.
        String id = ch.optString("id");
        List<JSONObject> list = new ArrayList<>();
        list.add(ch);
        for (JSONObject o : recentChannels()) if (!id.equals(o.optString("id"))) list.add(o);
        sp.edit().putString("recentCh", new JSONArray(list.subList(0, Math.min(list.size(), 12))).toString()).apply();
    }

    // Relanza excepciones comprobadas sin declararlas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original checked exception is thrown
        // unchanged. T is inferred as RuntimeException at call sites, so no throws clause is
        // needed there, and the return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
