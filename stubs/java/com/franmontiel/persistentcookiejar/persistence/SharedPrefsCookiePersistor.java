// Stand-in for com.franmontiel.persistentcookiejar (not served): keeps lasting cookies in SharedPreferences.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Unlike the library, which stores each cookie as an encoded serialized object, this stub stores
 * readable text and rebuilds each cookie through Cookie.parse.
 */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    /** Each cookie is stored in its Set-Cookie form and read back against a URL on its own domain. */
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : prefs.getAll().values()) {
            String text = (String) value;
            int bar = text.lastIndexOf('|');
            HttpUrl url = HttpUrl.parse("https://" + text.substring(bar + 1));
            Cookie cookie = url == null ? null : Cookie.parse(url, text.substring(0, bar));
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies)
            editor.putString(SetCookieCache.key(cookie), cookie + "|" + cookie.domain());
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies)
            editor.remove(SetCookieCache.key(cookie));
        editor.apply();
    }
}
