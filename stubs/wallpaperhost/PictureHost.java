// Stand-in for the wallpaper picture host at wallpaperservice.randomUrl, which can't be had here.
// It serves a folder's pictures over HTTP on 127.0.0.1 as /images/N.jpg and answers 404 for a
// number it has no picture for.
package wallpaperhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PictureHost {

	/** Serves the pictures of folder on a free port and returns the base URL for randomUrl. */
	public static String start(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/images/", exchange -> {
			File picture = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = picture.isFile() ? Files.readAllBytes(picture.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
	}
}
