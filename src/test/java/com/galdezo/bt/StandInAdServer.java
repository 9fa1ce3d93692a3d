package com.galdezo.bt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in ad server for GaldeZoAd's test and example, on 127.0.0.1: /ad answers the XML it is
 * given (nothing when null) with the given Set-Cookie headers, /img/RRGGBB.png a solid 320x50 PNG
 * made here, /movie/NAME the bytes of MOVIE, always whole with 200 (it ignores Range).
 */
class StandInAdServer {
	static final byte[] MOVIE = new byte[40000];
	static {
		for (int i = 0; i < MOVIE.length; i++)
			MOVIE[i] = (byte) (i * 7);
	}
	private final HttpServer server;
	volatile String xml, lastQuery, lastCookie;
	volatile String[] cookies = {};

	StandInAdServer(String xml) throws IOException {
		this.xml = xml;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ad", ex -> {
			lastQuery = ex.getRequestURI().getRawQuery();
			lastCookie = ex.getRequestHeaders().getFirst("Cookie");
			for (String cookie : cookies)
				ex.getResponseHeaders().add("Set-Cookie", cookie);
			answer(ex, "text/xml; charset=UTF-8", this.xml == null ? new byte[0] : this.xml.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/img/", ex -> {
			String path = ex.getRequestURI().getPath();
			int rgb = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')), 16);
			BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 320; x++)
				for (int y = 0; y < 50; y++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			answer(ex, "image/png", png.toByteArray());
		});
		server.createContext("/movie/", ex -> answer(ex, "video/mp4", MOVIE));
		server.start();
	}

	private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** the ad server url GaldeZoAd takes: the query follows it */
	String adUrl() {
		return url() + "ad?";
	}

	/** ad XML rolling every second through the given &lt;content&gt; bodies, scheduled as c0, c1, ... */
	static String tvAd(String... contents) {
		StringBuilder xml = new StringBuilder("<TvAd><contents><rollinginterval>1</rollinginterval>");
		for (int i = 0; i < contents.length; i++)
			xml.append("<content id='c").append(i).append("'>").append(contents[i]).append("</content>");
		xml.append("</contents><schedule><event><contentidlist>");
		for (int i = 0; i < contents.length; i++)
			xml.append("<contentid>c").append(i).append("</contentid>");
		return xml.append("</contentidlist></event></schedule></TvAd>").toString();
	}

	void stop() {
		server.stop(0);
	}
}
