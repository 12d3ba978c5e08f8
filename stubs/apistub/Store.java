/*
 * State of the web API stand-in (apistub.ApiServer): users, uploads, comments, messages, groups and
 * the files the server was given. Kept in memory; ApiServer may save it to one file in a data folder.
 */
package apistub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One counter for every id (users, uploads, versions, comments, messages, groups, files). */
    long nextId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    /** Auth token -> uid. */
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Item> items = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    /** Path on s.blockcdn.example -> file (avatars, banners, screenshots, skin previews, chat images...). */
    final Map<String, Blob> cdn = new HashMap<>();
    /** Lower-cased email -> password hash waiting for the mailed confirmation. */
    final Map<String, String> resets = new HashMap<>();
    /** Instant-server hash -> creation time. */
    final Map<String, Long> instant = new LinkedHashMap<>();
    /** What moderators did to uploads, oldest first. */
    final List<LogEntry> modLog = new ArrayList<>();
    /** Body of api.sample-host.example/ad_settings.json: the app's default limits, no networks. */
    String adSettings = "{\"max_ads_per_session\":10,\"min_seconds_between_ads\":60,"
            + "\"networks\":[],\"positions\":[],\"servers\":[]}";

    long id() {
        return nextId++;
    }

    static final class User implements Serializable {
        long uid, created, lastSeen, suspendedUntil, signInDay = -1;
        String name, email, pass, bio = "", suspendReason = "";
        int rank = 1, diamonds, language;
        /** Followed uid -> time of the follow. */
        final Map<Long, Long> following = new LinkedHashMap<>();
        final Set<Long> blocked = new HashSet<>();
        /** One-time reward actions already granted (8 avatar, 9 banner, 10 bio). */
        final Set<Integer> rewardsDone = new HashSet<>();
        final List<Reward> rewards = new ArrayList<>();
    }

    static final class Reward implements Serializable {
        long id, time;
        int action, amount;
        String comment;
    }

    static final class Item implements Serializable {
        long id, creator, created, updated, views;
        int type, progress, format = -1, port, resolution, language, featured, status = 1, downloads;
        String name, description, video = "", target = "", seed = "", ip = "", country = "", banner;
        final List<Integer> tags = new ArrayList<>();
        /** CDN paths of the screenshots. */
        final List<String> shots = new ArrayList<>();
        /** Liker uid -> time of the like; everLiked keeps who has been counted for the creator's reward. */
        final Map<Long, Long> likes = new LinkedHashMap<>();
        final Set<Long> everLiked = new HashSet<>();
        final List<Version> versions = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        final List<Report> reports = new ArrayList<>();
    }

    static final class Version implements Serializable {
        long id, code, uploaded;
        String name, md5, changelog;
        Blob file;
    }

    static final class Comment implements Serializable {
        long id, author, parent, posted;
        int depth;
        String text;
        final Set<Long> reports = new HashSet<>();
    }

    static final class Report implements Serializable {
        long uid, time;
        int type;
        String message;
    }

    static final class LogEntry implements Serializable {
        long moderator, id, time;
        int type;
        String action, name, message;
    }

    static final class Msg implements Serializable {
        /** kind 1 personal (receiver = uid), 2 group (receiver = group id); status = message type. */
        long id, sender, receiver, time;
        int kind, status;
        String text;
    }

    static final class Group implements Serializable {
        long id, owner, created;
        String name;
        boolean icon;
        final List<Long> members = new ArrayList<>();
    }

    static final class Blob implements Serializable {
        final byte[] data;
        final String type, name;

        Blob(byte[] data, String type, String name) {
            this.data = data;
            this.type = type;
            this.name = name;
        }
    }
}
