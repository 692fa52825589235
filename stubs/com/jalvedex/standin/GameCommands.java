/* Stand-in server part for games: game commands and script HTTP pages. See StandInServer. */
package com.jalvedex.standin;

import org.json.JSONObject;

import java.util.TreeMap;

class GameCommands {
  static void register(StandInServer s) {
    // 68 room, best score: the quit score of a score game; 35 room, ...: leaving a game table;
    // 56 0, gameid: a persistent game rejoins after login. The server's request log records
    // them; the client expects no answer.
    s.on(68, (client, msg) -> { });
    s.on(35, (client, msg) -> { });
    s.on(56, (client, msg) -> { });
    // Script HTTP: a game's JSON data, and an echo of what a request sent (query and form).
    s.page("game_data", params -> "{\"name\": \"Chess\", \"level\": 3.7, \"ok\": true, \"none\": null, \"tables\": [1, 2]}");
    s.page("game_echo", params -> new JSONObject(new TreeMap<String, String>(params)).toString());
    // A game download: the package body (its version is named by the URL's v); "wait" answers
    // a second late, as a slow network would.
    s.page("game_package", params -> {
      if (params.containsKey("wait")) Thread.sleep(1000);
      return "game " + params.get("hash") + " v" + params.get("v");
    });
  }
}
