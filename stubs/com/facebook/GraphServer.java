/*
 * Stand-in for Facebook's Graph API servers (a server that can't be had here): a small working
 * Graph API in the same process, answering the stand-in Requests. It keeps what is posted per app,
 * under the app's files dir: graph/index.json (the user, the albums and their photos) and one JPEG
 * file per photo, graph/<id>.jpg, whose file: URL is the photo's "source" and "picture". Ids are
 * numeric strings from one counter, as on Facebook.
 *
 *   GET  me                 id of the signed-in user
 *   GET  me/albums          data: id, name, description, created_time, count, cover_photo (first
 *                           photo, left out while the album is empty); "limit" (default 25)
 *   POST me/albums          name, description: creates an album, answers its id
 *   GET  <album>/photos     data: id, name, source, picture; "limit" (default 25)
 *   POST <album>/photos     source (JPEG bytes), optional name: stores a photo, answers its id
 *   GET  <album or photo>   the album as listed above, or the photo (id, name, source, picture)
 * Anything else answers an error object, as Facebook does.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class GraphServer {

	private static final long FIRST_ID = 1000000000001L;
	private static final int DEFAULT_LIMIT = 25;

	private GraphServer() {
	}

	/**
	 * Answers one call: the answer's JSON object, or one holding "error" (message, type, code).
	 */
	static synchronized JSONObject answer(Context context, String graphPath, Bundle params, HttpMethod method) {
		File dir = new File(context.getFilesDir(), "graph");
		try {
			JSONObject index = load(dir);
			String me = index.getString("me");
			String[] path = graphPath.split("/");
			String id = path[0].equals("me") ? me : path[0];
			// the album or photo with that id; null for the user or an unknown id
			JSONObject node = find(index, id);
			boolean isAlbum = node != null && node.has("photos");
			JSONObject answer = null;
			if (path.length == 1 && method == HttpMethod.GET) {
				if (id.equals(me)) {
					answer = new JSONObject().put("id", me);
				} else if (node != null) {
					answer = isAlbum ? album(node) : photo(dir, node);
				}
			} else if (path.length == 2 && path[1].equals("albums") && id.equals(me)) {
				answer = (method == HttpMethod.POST) ? createAlbum(dir, index, params) : albums(index, params);
			} else if (path.length == 2 && path[1].equals("photos") && isAlbum) {
				answer = (method == HttpMethod.POST) ? createPhoto(dir, index, node, params) : photos(dir, node, params);
			}
			if (answer == null) {
				answer = error("Unsupported " + method.name().toLowerCase(Locale.US) + " request.", "GraphMethodException", 100);
			}
			return answer;
		} catch (JSONException e) {
			return error(e.getMessage(), "GraphMethodException", 1);
		} catch (IOException e) {
			return error(e.getMessage(), "GraphMethodException", 1);
		}
	}

	private static JSONObject error(String message, String type, int code) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new store starts with its user and no albums.
	 */
	private static JSONObject load(File dir) throws IOException, JSONException {
		File file = new File(dir, "index.json");
		if (!file.exists()) {
			JSONObject index = new JSONObject().put("next", FIRST_ID).put("albums", new JSONArray());
			index.put("me", nextId(index));
			save(dir, index);
			return index;
		}
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static void save(File dir, JSONObject index) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		Files.write(new File(dir, "index.json").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String nextId(JSONObject index) throws JSONException {
		long id = index.getLong("next");
		index.put("next", id + 1);
		return "" + id;
	}

	/**
	 * The album or photo with this id, or null.
	 */
	private static JSONObject find(JSONObject index, String id) throws JSONException {
		JSONArray albums = index.getJSONArray("albums");
		for (int i = 0; i < albums.length(); i++) {
			JSONObject album = albums.getJSONObject(i);
			if (album.getString("id").equals(id)) {
				return album;
			}
			JSONArray photos = album.getJSONArray("photos");
			for (int j = 0; j < photos.length(); j++) {
				if (photos.getJSONObject(j).getString("id").equals(id)) {
					return photos.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private static int limit(Bundle params) {
		String limit = (params != null) ? params.getString("limit") : null;
		return (limit != null) ? Integer.parseInt(limit) : DEFAULT_LIMIT;
	}

	private static JSONObject createAlbum(File dir, JSONObject index, Bundle params) throws JSONException, IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject album = new JSONObject().put("id", nextId(index)).put("created_time", format.format(new Date()));
		if (params != null) {
			album.put("name", params.getString("name")).put("description", params.getString("description"));
		}
		index.getJSONArray("albums").put(album.put("photos", new JSONArray()));
		save(dir, index);
		return new JSONObject().put("id", album.getString("id"));
	}

	private static JSONObject albums(JSONObject index, Bundle params) throws JSONException {
		JSONArray albums = index.getJSONArray("albums");
		JSONArray data = new JSONArray();
		for (int i = 0; i < albums.length() && i < limit(params); i++) {
			data.put(album(albums.getJSONObject(i)));
		}
		return new JSONObject().put("data", data);
	}

	private static JSONObject album(JSONObject album) throws JSONException {
		JSONArray photos = album.getJSONArray("photos");
		JSONObject json = new JSONObject(album, new String[] { "id", "name", "description", "created_time" });
		json.put("count", photos.length());
		if (photos.length() > 0) {
			json.put("cover_photo", photos.getJSONObject(0).getString("id"));
		}
		return json;
	}

	/**
	 * Facebook refuses a photo without its file (error 324).
	 */
	private static JSONObject createPhoto(File dir, JSONObject index, JSONObject album, Bundle params) throws JSONException, IOException {
		byte[] source = (params != null) ? params.getByteArray("source") : null;
		if (source == null) {
			return error("(#324) Requires upload file", "OAuthException", 324);
		}
		JSONObject photo = new JSONObject().put("id", nextId(index)).put("name", params.getString("name"));
		OutputStream out = new FileOutputStream(file(dir, photo));
		try {
			out.write(source);
		} finally {
			out.close();
		}
		album.getJSONArray("photos").put(photo);
		save(dir, index);
		return new JSONObject().put("id", photo.getString("id"));
	}

	private static JSONObject photos(File dir, JSONObject album, Bundle params) throws JSONException {
		JSONArray photos = album.getJSONArray("photos");
		JSONArray data = new JSONArray();
		for (int i = 0; i < photos.length() && i < limit(params); i++) {
			data.put(photo(dir, photos.getJSONObject(i)));
		}
		return new JSONObject().put("data", data);
	}

	private static JSONObject photo(File dir, JSONObject photo) throws JSONException {
		String url = file(dir, photo).toURI().toString();
		return new JSONObject(photo, new String[] { "id", "name" }).put("source", url).put("picture", url);
	}

	private static File file(File dir, JSONObject photo) throws JSONException {
		return new File(dir, photo.getString("id") + ".jpg");
	}
}
