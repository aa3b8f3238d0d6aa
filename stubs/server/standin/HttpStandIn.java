/*
 * Stand-in for the game's score server (http://scores.example/scores) and for the trial
 * edition's licence server (http://www.vendor.example/buy/get_key.php), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver: it stores the players (id and name)
 * and the values they submit, and answers the game's requests from that data, in the game's
 * binary format (big-endian DataOutputStream). The game reaches it through the emulator JVM's
 * proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. The licence server always
 * refuses: it hands out no key.
 *
 * Run: java -cp target/stubs standin.HttpStandIn [port]   (default port 8080)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HttpStandIn {
  /** The most rows a list of the scoreboard holds. */
  static final int ROWS = 99;

  private final HttpServer server;
  private final Map<Integer, String> names = new HashMap<Integer, String>();
  /** Per list (TIME, FINISHED): per player id, the value submitted last. */
  private final Map<String, Map<Integer, Long>> values = new HashMap<String, Map<Integer, Long>>();

  public HttpStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/scores", this::scores);
    server.createContext("/buy/get_key.php", ex -> answer(ex, 403, "no payment received".getBytes("UTF-8")));
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    HttpStandIn s = new HttpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("stand-in server on 127.0.0.1:" + s.port());
  }

  /** The query's parameters, in order; the game does not URL-encode them. */
  private static List<String[]> query(HttpExchange ex) {
    List<String[]> params = new ArrayList<String[]>();
    String q = ex.getRequestURI().getRawQuery();
    if (q != null)
      for (String p : q.split("&")) {
        int eq = p.indexOf('=');
        params.add(eq < 0 ? new String[] {p, ""} : new String[] {p.substring(0, eq), p.substring(eq + 1)});
      }
    return params;
  }

  private static List<String> all(List<String[]> params, String key) {
    List<String> found = new ArrayList<String>();
    for (String[] p : params)
      if (p[0].equals(key))
        found.add(p[1]);
    return found;
  }

  private static String one(List<String[]> params, String key) {
    List<String> found = all(params, key);
    return found.isEmpty() ? null : found.get(0);
  }

  private synchronized void scores(HttpExchange ex) throws IOException {
    List<String[]> params = query(ex);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    String action = one(params, "A");
    try {
      if ("P".equals(action)) {
        // register a name: a new id
        int id = names.size() + 1;
        names.put(id, one(params, "N"));
        out.writeInt(id);
      } else if ("N".equals(action)) {
        // the name registered under an id
        String name = names.get(Integer.valueOf(Integer.parseInt(one(params, "P"))));
        out.writeUTF(name == null ? "@@UNKNOWN@@" : name);
      } else if ("SS".equals(action)) {
        // submit this player's values, one per list, and answer every list, best first
        int id = Integer.parseInt(one(params, "P"));
        names.put(id, one(params, "N"));
        List<String> lists = all(params, "C");
        List<String> submitted = all(params, "S");
        for (int i = 0; i < lists.size(); i++) {
          if (!values.containsKey(lists.get(i)))
            values.put(lists.get(i), new HashMap<Integer, Long>());
          values.get(lists.get(i)).put(id, Long.valueOf(Long.parseLong(submitted.get(i))));
        }
        for (String list : lists) {
          List<Map.Entry<Integer, Long>> rows = new ArrayList<Map.Entry<Integer, Long>>(values.get(list).entrySet());
          rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
          int n = Math.min(ROWS, rows.size());
          out.writeInt(n);
          for (int i = 0; i < n; i++) {
            out.writeLong(rows.get(i).getValue());
            out.writeUTF(names.get(rows.get(i).getKey()));
          }
        }
      } else {
        throw new IllegalArgumentException("unknown action " + action);
      }
    } catch (RuntimeException e) {
      answer(ex, 400, new byte[0]);
      return;
    }
    answer(ex, 200, body.toByteArray());
  }

  static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream os = ex.getResponseBody();
    os.write(body);
    os.close();
  }
}
