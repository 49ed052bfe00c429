package com.torlaren.minhang.yuan.ui.activity.publish;

import android.app.Activity;
import android.widget.ExpandableListView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/** Reads the backend replacement over HTTP as another user, to see what that user's timeline holds. */
public final class Api {

    /** On the choice screen: range -> the first group / all -> done, back on the choice screen (not yet sent); returns the range screen. */
    public static Activity rangeAll(AppHost host, Activity choice) {
        choice.findViewById(R.id.re_choice_range).performClick();
        Activity range = host.follow(2500);
        ExpandableListView elv = range.findViewById(R.id.lv_range_list);
        elv.performItemClick(null, 0, 0);
        elv.performItemClick(null, 1, 0);
        range.findViewById(R.id.re_right_container).performClick();
        host.returnResult(choice, range);
        host.idle(200);
        return range;
    }

    public static String home(String login, String password) {
        return get(login, password, "s/y/me/home?pageSize=100");
    }

    /** The data of GET path as the user sees it, as JSON text. */
    public static String get(String login, String password, String path) {
        try {
            String base = "http://127.0.0.1:" + AppHost.PORT + "/1/";
            HttpURLConnection c = (HttpURLConnection) new URL(base + "signin").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(("loginName=" + login + "&passwd=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            JSONObject s = new JSONObject(read(c.getInputStream()));
            s = s.optJSONObject("data") != null ? s.getJSONObject("data") : s;
            HttpURLConnection g = (HttpURLConnection) new URL(base + path).openConnection();
            g.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (s.getString("userId") + ":" + s.getString("token")).getBytes(StandardCharsets.UTF_8)));
            Object body = new JSONObject(read(g.getInputStream())).opt("data");
            return String.valueOf(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the note in notes (a JSON array) whose text holds text. */
    public static String idOf(String notes, String text) throws Exception {
        org.json.JSONArray a = new org.json.JSONArray(notes);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("text").contains(text)) return a.getJSONObject(i).getString("id");
        }
        throw new AssertionError("no note " + text);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
