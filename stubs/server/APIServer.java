/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine, at
 * the port of Constants.API_URL, that keeps one user's data in memory. "update" keeps what the
 * synchroniser sends (DataManager.getAllDataAfter's object); "retrieve" answers with what was
 * edited after {"from": seconds}, in the form that DataManager's update receiver reads.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.fenlalin.kentcht.myhealthcheck.model.Constants;

public class APIServer {

    private final HttpServer http;
    // table name -> date -> row
    private final HashMap<String, TreeMap<String, JSONObject>> tables = new HashMap<>();
    // goal type -> start date -> goal, in the form that retrieve answers with
    private final HashMap<String, TreeMap<String, JSONObject>> goals = new HashMap<>();
    private JSONObject user_data;

    public APIServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", new URL(Constants.API_URL).getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream input = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            JSONObject params = new JSONObject(body.toString("UTF-8"));

            String path = exchange.getRequestURI().getPath();
            String api_name = path.substring(path.lastIndexOf('/') + 1);
            String reply;
            if (api_name.equals(Constants.API_UPDATE)) {
                update(params);
                reply = "{}";
            } else if (api_name.equals(Constants.API_RETRIEVE)) {
                reply = retrieve(Long.parseLong(params.getString(Constants.API_RECIEVE_PARAM_FROM)));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream output = exchange.getResponseBody();
            output.write(bytes);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void update(JSONObject data) throws Exception {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.get(key);
            if (key.equals(Constants.DATA_USER_DATA)) {
                user_data = (JSONObject) value;
            } else if (key.equals("goals")) {
                JSONObject by_type = (JSONObject) value;
                Iterator<String> types = by_type.keys();
                while (types.hasNext()) {
                    String type = types.next();
                    JSONArray type_goals = by_type.getJSONArray(type);
                    for (int i = 0; i < type_goals.length(); i++) {
                        JSONObject sent = type_goals.getJSONObject(i);
                        JSONObject goal = new JSONObject();
                        goal.put("edit_date", sent.getString("edit_date"));
                        goal.put(Constants.DATA_GOAL, type);
                        goal.put(Constants.DATA_GOAL_START_VALUE, sent.getString("start_value"));
                        goal.put(Constants.DATA_GOAL_TARGET_VALUE, sent.getString("target_value"));
                        goal.put("date", sent.getString("start_date"));
                        if (!sent.optString("complete_date").isEmpty()) {
                            goal.put("complete_date", sent.getString("complete_date"));
                        }
                        goals.computeIfAbsent(type, t -> new TreeMap<>()).put(sent.getString("start_date"), goal);
                    }
                }
            } else if (value instanceof JSONArray) {
                // The user data fields that are also sent at the top level are not tables.
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    tables.computeIfAbsent(key, t -> new TreeMap<>()).put(row.getString("date"), row);
                }
            }
        }
    }

    /**
     * What was edited after from (seconds), or [] when nothing was.
     */
    public synchronized String retrieve(long from) throws Exception {
        JSONObject reply = new JSONObject();
        for (String table : tables.keySet()) {
            JSONArray rows = newer(tables.get(table), from);
            if (rows.length() > 0) {
                reply.put(table, rows);
            }
        }
        JSONArray goal_list = new JSONArray();
        for (TreeMap<String, JSONObject> type_goals : goals.values()) {
            JSONArray newer_goals = newer(type_goals, from);
            for (int i = 0; i < newer_goals.length(); i++) {
                goal_list.put(newer_goals.get(i));
            }
        }
        if (goal_list.length() > 0) {
            reply.put("goals", goal_list);
        }
        if (user_data != null && Long.parseLong(user_data.getString("edit_date")) > from) {
            reply.put(Constants.DATA_USER_DATA, user_data);
        }
        return reply.length() > 0 ? reply.toString() : "[]";
    }

    private static JSONArray newer(TreeMap<String, JSONObject> items, long from) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject item : items.values()) {
            if (Long.parseLong(item.getString("edit_date")) > from) {
                result.put(item);
            }
        }
        return result;
    }
}
