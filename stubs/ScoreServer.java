/*
 * A plain stand-in for the game's score server (the address in SamCanvas.TEXT[35]), which cannot
 * be had. It keeps its players and their best scores in memory, for as long as it runs.
 *
 * Start: java stubs/ScoreServer.java <port>
 * The JVM that runs MicroEmulator gets -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so the
 * game's own requests arrive here unchanged. Written from what the game sends and reads:
 *   ?a=NAME,LANG,PLATFORM,VERSION  registers NAME; the reply is the new numeric id, or ~|message
 *                                  when the name is taken.
 *   ?b=ID,LANG,SCORE,EPICODE,LIVES,DEAD,SECONDS,CHEAT,PLATFORM,VERSION  keeps the player's best
 *                                  score; the reply is |RANK|SCORE| followed by NAME|SCORE| for
 *                                  each of the best five (empty fields where there are fewer), or
 *                                  ~|message for an unknown id.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	/** Registered names; a player's id is his place in this list plus one. */
	private final List<String> names = new ArrayList<String>();
	private final Map<Integer, Integer> best = new HashMap<Integer, Integer>();

	public static void main(String[] args) throws IOException {
		final ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] reply = scores.answer(exchange.getRequestURI().getRawQuery()).getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		server.start();
		System.out.println("Score server listening on 127.0.0.1:" + args[0]);
	}

	synchronized String answer(String query) {
		if (query == null || query.length() < 2) return "~|Unknown request.";
		String[] fields = query.substring(2).split(",", -1);
		if (query.startsWith("a=")) {
			String name = decode(fields[0]);
			if (names.contains(name)) return "~|The nickname " + name + " is taken. Please choose another one.";
			names.add(name);
			return String.valueOf(names.size());
		}
		if (query.startsWith("b=") && fields.length > 2) {
			int id;
			int score;
			try {
				id = Integer.parseInt(fields[0]);
				score = Integer.parseInt(fields[2]);
			} catch (NumberFormatException e) {
				return "~|Unknown request.";
			}
			if (id < 1 || id > names.size()) return "~|Unknown player. Please register again.";
			best.merge(id, score, Math::max);
			List<Integer> ranked = new ArrayList<Integer>(best.keySet());
			ranked.sort((x, y) -> best.get(y) - best.get(x));
			StringBuilder reply = new StringBuilder("|" + (ranked.indexOf(id) + 1) + "|" + best.get(id) + "|");
			for (int i = 0; i < 5; i++) {
				if (i < ranked.size()) reply.append(names.get(ranked.get(i) - 1)).append('|').append(best.get(ranked.get(i))).append('|');
				else reply.append("||");
			}
			return reply.toString();
		}
		return "~|Unknown request.";
	}

	/** Turns the game's URL text back into characters: a lowercase pair is 'a' + high nibble, 'a' + low nibble. */
	static String decode(String text) {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 'a' && c <= 'p' && i + 1 < text.length()) res.append((char) (((c - 'a') << 4) | (text.charAt(++i) - 'a')));
			else res.append(c);
		}
		return res.toString();
	}
}
