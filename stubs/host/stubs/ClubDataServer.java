/*
 * Stand-in for the club's data server (can't be had here): serves the app settings, the league
 * data, a game's live score and images, answering each request from the files of a data folder
 * (stubs/club). Game days in the data are relative ("+3 18:00" is in three days at 18:00) and
 * become dates when they are served. Run alone: java stubs.ClubDataServer [port] [folder].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class ClubDataServer {
	public static final int PORT = 8765;
	private final HttpServer server;
	private final File folder;

	public ClubDataServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public ClubDataServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ClubDataServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
				new File(args.length > 1 ? args[1] : "stubs/club")).start();
		System.out.println("Club data server on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		try {
			if (path.equals("/settings.json")) {
				send(exchange, settings().toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (path.startsWith("/data/") && path.endsWith(".json")) {
				// the folder holds one club, whatever key the app asks for
				send(exchange, clubData("club.json").toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (path.startsWith("/score/")) {
				String[] ids = path.substring(7).replace(".json", "").split("/");
				JSONObject live = liveScore(ids[0], ids[1], query != null && query.contains("goalscorers=1"));
				if (live == null)
					send(exchange, 404);
				else
					send(exchange, live.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (path.startsWith("/images/") && !path.contains("..") && new File(folder, path.substring(1)).isFile()) {
				send(exchange, Files.readAllBytes(new File(folder, path.substring(1)).toPath()), "image/png");
			} else {
				send(exchange, 404);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			send(exchange, 500);
		}
	}

	private JSONObject read(String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
	}

	/** The settings file with the club's groups, without their league data. */
	private JSONObject settings() throws IOException, JSONException {
		JSONObject settings = read("settings.json");
		JSONArray groups = new JSONArray();
		JSONArray clubGroups = read("club.json").getJSONArray("groups");
		for (int i = 0; i < clubGroups.length(); i++) {
			JSONObject group = new JSONObject(clubGroups.getJSONObject(i).toString());
			group.remove("squad");
			JSONArray leagues = group.getJSONArray("leagues");
			for (int j = 0; j < leagues.length(); j++)
				for (String key : new String[] { "teams", "addresses", "standings", "games", "referee" })
					leagues.getJSONObject(j).remove(key);
			groups.put(group);
		}
		return settings.put("groups", groups);
	}

	/** The league data with the games' relative days turned into dates. */
	private JSONObject clubData(String file) throws IOException, JSONException {
		JSONObject club = read(file);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		JSONArray groups = club.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray leagues = groups.getJSONObject(i).getJSONArray("leagues");
			for (int j = 0; j < leagues.length(); j++) {
				JSONArray games = leagues.getJSONObject(j).getJSONArray("games");
				for (int k = 0; k < games.length(); k++) {
					JSONObject game = games.getJSONObject(k);
					// "+3 18:00": in three days at 18:00; "+0 +30": in 30 minutes
					String[] day = game.getString("d").split(" ");
					Calendar date = Calendar.getInstance();
					date.add(Calendar.DAY_OF_MONTH, Integer.parseInt(day[0].replace("+", "")));
					if (day[1].startsWith("+") || day[1].startsWith("-")) {
						date.add(Calendar.MINUTE, Integer.parseInt(day[1].replace("+", "")));
						game.put("d", format.format(date.getTime()));
					} else {
						game.put("d", format.format(date.getTime()).substring(0, 10) + " " + day[1]);
					}
					game.remove("live");
				}
			}
		}
		return club;
	}

	/** A game's "live" entry; the goalscorers only when asked for. */
	private JSONObject liveScore(String leagueID, String gameID, boolean withGoalscorers) throws IOException, JSONException {
		JSONArray groups = read("club.json").getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray leagues = groups.getJSONObject(i).getJSONArray("leagues");
			for (int j = 0; j < leagues.length(); j++) {
				if (!leagues.getJSONObject(j).getString("id").equals(leagueID))
					continue;
				JSONArray games = leagues.getJSONObject(j).getJSONArray("games");
				for (int k = 0; k < games.length(); k++) {
					JSONObject live = games.getJSONObject(k).optJSONObject("live");
					if (games.getJSONObject(k).optString("id").equals(gameID) && live != null) {
						if (!withGoalscorers) {
							live.remove("homeGoalscorers");
							live.remove("guestGoalscorers");
						}
						return live;
					}
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int code) throws IOException {
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
		String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (encoding != null && encoding.contains("gzip") && !type.startsWith("image")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
