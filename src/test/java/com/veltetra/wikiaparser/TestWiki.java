/*
 * Runs a JDK HttpServer on a free loopback port for the parser tests. A single handler serves
 * every request by looking up the raw request URI, path plus query, in the pages and redirects
 * maps, which tests fill before making requests. A redirect entry wins over a page at the same
 * URI. Callers build request URLs with url, since the port is only known after start, and call
 * stop when done.
 */
package com.veltetra.wikiaparser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A local wiki for the tests on 127.0.0.1: it serves the pages put in it by path and query, sends
 * the redirects put in it with 301, and answers 404 for the rest.
 */
public class TestWiki {

	/** An article page: infobox, gallery figure, phrase, sections, a removable block, markers and links. */
	public static final String ARTICLE = "<html><body><div id='wkMainCnt'>"
			+ "<dl><dd><span>The blade of legends.</span></dd></dl><article>"
			+ "<table class='infobox'><tr><td>Type</td><td>Sword</td></tr><tr><td>Rare</td></tr>"
			+ "<tr><th><img src='/img/spin.gif'><img data-src='/img/head.png'></th></tr></table>"
			+ "<figure><a href='/img/full.png'><img data-src='/img/thumb.png'></a>"
			+ "<figcaption class='thumbcaption'>Forged in fire</figcaption></figure>"
			+ "<p>Found in the <a href='/wiki/Dark_Forest'>forest</a>[1] by <a href='/wiki/File:Hero.png'>a hero</a>.</p>"
			+ "<div class='ads'><p>Buy now</p></div>"
			+ "<h2>Empty</h2><h2>History</h2><p>Made long ago.[2]</p>"
			+ "</article></div></body></html>";

	public final Map<String, byte[]> pages = new HashMap<String, byte[]>();
	public final Map<String, String> redirects = new HashMap<String, String>();
	final HttpServer server;

	public TestWiki() throws IOException {
		// Port 0 lets the system pick a free port, so each new server gets its own.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			byte[] page = pages.get(uri);
			if (redirects.containsKey(uri)) {
				exchange.getResponseHeaders().set("Location", redirects.get(uri));
				// A length of -1 tells HttpServer that no body follows.
				exchange.sendResponseHeaders(301, -1);
			} else if (page == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type",
						uri.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
			}
			// Every branch reaches this close, including the two that send no body.
			exchange.close();
		});
		server.start();
	}

	public void put(String path, String html) {
		// Stored as UTF-8 so that multi-byte text such as é matches the charset sent in
		// Content-Type.
		pages.put(path, html.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
