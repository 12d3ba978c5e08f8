/*
 * Models a game server as content with fixed type 4, adding an address, banner, country and a live
 * Status. getStatusFromJSON reads the "server_status" object of a JSON reply and builds that
 * Status. It uses the two list helpers to turn the "players" and "plugins" string arrays into
 * Player and Plugin objects. Player, Plugin and Status implement Serializable so they can be
 * serialized along with the Content they hang from.
 */
package io.utk.content.model;

import io.utk.Constants;
import io.utk.util.API;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server extends Content {
	private String banner;
	private String country;
	private String ip;
	private int port;
	private Status serverStatus;

	public Server(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String banner, String country, String ip, int port, Status status, long views, int downloads, int rating, int featured, int status1, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
		// Passes content type 4 and no interaction to Content. status1 is the content's own status
		// code, while status is the server's Status object.
		super(4, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status1, liked, created, updated, tags, screenshots, null);
		this.banner = banner;
		this.country = country;
		this.ip = ip;
		this.port = port;
		this.serverStatus = status;
	}

	public static Status getStatusFromJSON(JSONObject data) {
		Status status;
		JSONObject get = data.optJSONObject("server_status");
		// Without a server_status object the result is an offline Status with "Fail" in every text
		// field, zero counts and empty lists, so callers never receive null.
		if (get == null) {
			status = new Status(false, "Fail", "Fail", "Fail", 0, 0, new ArrayList<Server.Player>(), new ArrayList<Server.Plugin>());
		} else {
			// optInt and optString fall back to 0 and "" for missing keys. Any online value above
			// 0 counts as online.
			status = new Status(get.optInt("online") > 0, get.optString("software"), get.optString("version_supported"), get.optString("motd"), get.optInt("playersOnline"), get.optInt("playersMax"), getPlayerList(get.optJSONArray("players")), getPluginList(get.optJSONArray("plugins")));
		}

		return status;
	}

	private static List<Player> getPlayerList(JSONArray jsonArray) {
		List<Player> list = new ArrayList<>();
		// A missing array gives an empty list. An element that getString rejects is still added as
		// a placeholder player, so the list keeps one entry per array element.
		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				try {
					String get = jsonArray.getString(i);
					list.add(new Player(get));
				} catch (JSONException e) {
					list.add(new Player("NotExistingPlayer"));
				}
			}
		}

		return list;
	}

	private static List<Plugin> getPluginList(JSONArray jsonArray) {
		List<Plugin> list = new ArrayList<>();
		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				try {
					String get = jsonArray.getString(i);
					list.add(new Plugin(get));
				} catch (JSONException e) {
					// Plugin's constructor splits this into name "NotExistingPlugin" and version
					// "0.0.0".
					list.add(new Plugin("NotExistingPlugin 0.0.0"));
				}
			}
		}

		return list;
	}

	public String getBanner() {
		return banner;
	}

	public String getCountry() {
		return country;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public Status getServerStatus() {
		return serverStatus;
	}

	@Override
	public String toString() {
		return "Server{" +
				"banner='" + banner + '\'' +
				", country='" + country + '\'' +
				", ip='" + ip + '\'' +
				", port=" + port +
				", serverStatus=" + serverStatus +
				"} " + super.toString();
	}

	public static class Player implements Serializable {
		private String name;
		private String skin, head;

		public Player(String player) {
			name = player;
			// Both URLs are built by putting the player name into API format strings with the
			// app's fixed formatting locale.
			skin = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_PLAYER_SKIN, player);
			head = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_PLAYER_HEAD, player);
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "Player{" +
					"name='" + name + '\'' +
					", skin='" + skin + '\'' +
					", head='" + head + '\'' +
					'}';
		}
	}

	public static class Plugin implements Serializable {
		private String name;
		private String versionName;
		private int versionCode;

		/**
		 * Splits on runs of whitespace and keeps only the last two words: "My Plugin 1.2" gives
		 * name "Plugin" and version "1.2". With fewer than two words, the trimmed input is the name
		 * and the version is empty.
		 */
		public Plugin(String plugin) {
			String[] split = plugin.split("\\s+");
			name = split.length > 1 ? split[split.length - 2] : plugin.trim();
			versionName = split.length > 1 ? split[split.length - 1] : "";
		}

		public String getName() {
			return name;
		}

		@Override public String toString() {
			return "Plugin{" +
					"name='" + name + '\'' +
					", versionName='" + versionName + '\'' +
					", versionCode=" + versionCode +
					'}';
		}
	}

	/**
	 * Snapshot of what the server reported: online flag, software, supported version, message of
	 * the day, player counts and the parsed player and plugin lists.
	 */
	public static class Status implements Serializable {
		private boolean online;
		private String software;
		private String versionSupport;
		private String motd;
		private int playersOnline;
		private int playersMax;
		private List<Player> players;
		private List<Plugin> plugins;

		public Status(boolean online, String software, String versionSupport, String motd, int playersOnline, int playersMax, List<Player> players, List<Plugin> plugins) {
			this.online = online;
			this.software = software;
			this.versionSupport = versionSupport;
			this.motd = motd;
			this.playersOnline = playersOnline;
			this.playersMax = playersMax;
			this.players = players;
			this.plugins = plugins;
		}

		public String getSoftware() {
			return software;
		}

		public String getVersionSupport() {
			return versionSupport;
		}

		public String getMotd() {
			return motd;
		}

		public int getPlayersOnline() {
			return playersOnline;
		}

		public int getPlayersMax() {
			return playersMax;
		}

		public List<Plugin> getPlugins() {
			return plugins;
		}

		public List<Player> getPlayers() {
			return players;
		}

		public boolean isOnline() {
			return online;
		}

		@Override
		public String toString() {
			return "Status{" +
					"software='" + software + '\'' +
					", versionSupport='" + versionSupport + '\'' +
					", motd='" + motd + '\'' +
					", playersOnline=" + playersOnline +
					", playersMax=" + playersMax +
					", players=" + players +
					", plugins=" + plugins +
					", online=" + online +
					'}';
		}
	}
}
