// Backend stand-in (stubs/) for the app's tests and start command, not the real service: answers the
// endpoints Api.kt calls (shared/API.md sections 2, 4) from stubs/data/catalog.json on 127.0.0.1, and
// serves placeholder images, the activation QR code and page, and audio files. Run alone: see the project README.
package backend;

import static backend.Json.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import backend.Json.Obj;
import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public final class StubBackend {
  private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
  /** The generated audio files, name → seconds: "film" for films and episodes, "live" for the rest. */
  private static final Map<String, Integer> MEDIA = Map.of("film", 180, "live", 20);
  private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final Pattern FILE = Pattern.compile("/(media|img|qr|web)/([A-Za-z0-9_-]+)(\\.wav|\\.png|)");

  private final HttpServer server;
  private final ExecutorService pool = Executors.newFixedThreadPool(8);
  private final SecureRandom random = new SecureRandom();
  private final ZoneId zone = ZoneId.systemDefault();
  /** Match times count from this minute (the start), so live matches move on while it runs. */
  private final long anchor = System.currentTimeMillis() / 60_000 * 60_000;
  private final LocalDate anchorDay = Instant.ofEpochMilli(anchor).atZone(zone).toLocalDate();

  private final Obj data, teams, tournaments;
  private final List<Obj> channels, matches, sports, vods = new ArrayList<>();
  private final Map<String, Obj> vodById = new HashMap<>(), seriesOfEpisode = new HashMap<>();

  private final Map<String, Long> paidUntil = new ConcurrentHashMap<>();  // e-mail → epoch ms
  private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token → e-mail
  private final Map<String, Code> codes = new ConcurrentHashMap<>();      // code → activation
  private final Map<String, Integer> plays = new ConcurrentHashMap<>();   // VOD id → plays
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();    // generated files

  /** Outage stand-in, for tests only (no HTTP route reaches it): while true, every request answers 503. */
  public volatile boolean down;

  private static final class Code { String code, pollToken, email, token; long expiresAt; }

  /** An error answer: {"error": error, "message": the text the app shows}. */
  private static final class Fail extends RuntimeException {
    final int status;
    final String error;

    Fail(int status, String error, String message) {
      super(message);
      this.status = status;
      this.error = error;
    }
  }

  private record Reply(int status, String type, byte[] body) {}

  private record Req(HttpExchange x, String path, Map<String, String> query, String base) {
    String param(String k) { return query.getOrDefault(k, ""); }

    String header(String k) { return x.getRequestHeaders().getFirst(k); }

    String method() { return x.getRequestMethod(); }
  }

  // ── life cycle ──

  /** Starts a server on 127.0.0.1:port (0 = any free port) with the data file named by stub.data. */
  public static StubBackend start(int port) {
    try {
      return new StubBackend(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private StubBackend(int port) throws IOException {
    data = (Obj) Json.parse(Files.readString(Path.of(System.getProperty("stub.data", "stubs/data/catalog.json"))));
    teams = data.obj("teams");
    tournaments = data.obj("tournaments");
    channels = data.list("channels");
    matches = data.list("matches");
    sports = data.list("sports");
    for (String type : List.of("movie", "series"))
      for (Obj v : data.<Obj>list(type.equals("movie") ? "movies" : "series")) {
        v.put("type", type);
        vods.add(v);
        vodById.put(v.str("id"), v);
        for (Obj s : v.<Obj>list("seasons")) {
          long n = 0;
          for (Obj e : s.<Obj>list("episodes")) {
            e.put("episode", ++n);
            e.put("id", v.str("id") + "-t" + s.str("season") + "e" + n);
            seriesOfEpisode.put(e.str("id"), v);
          }
        }
      }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(pool);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port(); }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  /** Billing stand-in, for tests only (no HTTP route reaches it): the account is paid until untilMillis. */
  public void markPaid(String email, long untilMillis) {
    if (account(email) == null) throw new IllegalArgumentException("No such account: " + email);
    paidUntil.put(email.trim().toLowerCase(Locale.ROOT), untilMillis);
  }

  public static void main(String[] args) {
    StubBackend b = start(Integer.getInteger("stub.port", 8080));
    System.out.println("Backend de prueba en " + b.baseUrl() + " (activación: " + b.baseUrl() + "/activar)");
  }

  // ── HTTP plumbing ──

  private void handle(HttpExchange x) {
    Reply r;
    try {
      if (down) throw new Fail(503, "unavailable", "Servicio no disponible.");
      String raw = x.getRequestURI().getRawQuery(), host = x.getRequestHeaders().getFirst("Host");
      r = route(new Req(x, x.getRequestURI().getPath(), raw == null ? Map.of() : form(raw),
          host == null ? baseUrl() : "http://" + host));
    } catch (Fail f) {
      r = json(f.status, obj("error", f.error, "message", f.getMessage()));
    } catch (Exception e) {
      r = json(500, obj("error", "server_error", "message", "Error del servidor de prueba: " + e));
    }
    try (x) {
      x.getResponseHeaders().set("Content-Type", r.type());
      x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
      x.getResponseBody().write(r.body());
    } catch (IOException ignored) {
      // the client went away
    }
  }

  /** Form decoding ('+' is a space), for query strings and the activation form. */
  private static Map<String, String> form(String raw) {
    Map<String, String> m = new HashMap<>();
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      if (!pair.isEmpty()) m.putIfAbsent(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
    }
    return m;
  }

  private static Reply json(int status, Object body) { return text(status, JSON, Json.write(body)); }

  private static Reply ok(Object body) { return json(200, body); }

  private static Reply text(int status, String type, String body) { return new Reply(status, type, body.getBytes(UTF_8)); }

  private static Fail notFound(String message) { return new Fail(404, "not_found", message); }

  private static void need(Req q, String method) {
    if (!q.method().equals(method))
      throw new Fail(405, "method_not_allowed", "Usa " + method + " en " + q.path() + ".");
  }

  private static String bodyText(Req q) throws IOException { return new String(q.x().getRequestBody().readAllBytes(), UTF_8); }

  private static Obj body(Req q) throws IOException {
    String text = bodyText(q);
    try {
      if (text.isBlank()) return new Obj();
      if (Json.parse(text) instanceof Obj o) return o;
    } catch (RuntimeException ignored) {
      // not JSON: answered below
    }
    throw new Fail(400, "bad_json", "El cuerpo debe ser un objeto JSON.");
  }

  private Reply route(Req q) throws IOException {
    String p = q.path();
    if (p.startsWith("/api/device/")) return device(q, p.substring(12));
    if (p.startsWith("/api/")) {
      if (vip(session(q)) <= System.currentTimeMillis())
        throw new Fail(402, "payment_required", "Tu acceso no está activo. Paga el acceso para seguir viendo.");
      need(q, "GET");
      return content(q, p.substring(5));
    }
    if (p.equals("/activar")) return activate(q);
    Matcher m = FILE.matcher(p);
    if (m.matches()) {
      String name = m.group(2);
      switch (m.group(1) + m.group(3)) {
        case "media.wav": return media(q, name);
        case "img.png": return new Reply(200, "image/png", files.computeIfAbsent("img:" + name, k -> placeholder(name)));
        case "qr.png": return qr(q, name);
        case "web": return webPage(name);
        default: break;
      }
    }
    throw notFound("No existe " + p + ".");
  }

  // ── accounts and devices ──

  private Obj account(String email) {
    return data.<Obj>list("accounts").stream().filter(a -> a.str("email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
  }

  private boolean passwordOk(String email, String password) {
    Obj a = account(email);
    return a != null && a.str("password").equals(password);
  }

  private long vip(String email) { return paidUntil.getOrDefault(email, 0L); }

  private String newToken(String prefix) {
    byte[] b = new byte[16];
    random.nextBytes(b);
    return prefix + HexFormat.of().formatHex(b);
  }

  private String newSession(String email) {
    String t = newToken("dt_");
    sessions.put(t, email);
    return t;
  }

  private Obj signedIn(String token, String email) { return obj("token", token, "user", obj("email", email), "vipExpiresAt", vip(email)); }

  /** The e-mail of the x-device-token session, or 401. */
  private String session(Req q) {
    String t = q.header("x-device-token"), email = t == null ? null : sessions.get(t);
    if (email == null) throw new Fail(401, "invalid_token", "Tu sesión venció. Vuelve a activar este dispositivo.");
    return email;
  }

  private Reply device(Req q, String what) throws IOException {
    long now = System.currentTimeMillis();
    if (!Set.of("code", "poll", "login", "me", "logout", "event").contains(what)) throw notFound("No existe /api/device/" + what + ".");
    need(q, what.equals("poll") || what.equals("me") ? "GET" : "POST");
    switch (what) {
      case "code" -> {
        body(q);
        codes.values().removeIf(k -> k.expiresAt < now - 3_600_000);
        Code c = new Code();
        c.pollToken = newToken("pt_");
        c.expiresAt = now + 5 * 60_000;
        do {
          StringBuilder s = new StringBuilder();
          for (int i = 0; i < 6; i++) s.append(i == 3 ? "-" : "").append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
          c.code = s.toString();
        } while (codes.putIfAbsent(c.code, c) != null);
        return ok(obj("code", c.code, "qr", q.base() + "/qr/" + c.code + ".png", "pollToken", c.pollToken, "expiresAt", c.expiresAt));
      }
      case "poll" -> {
        Code c = codes.values().stream().filter(k -> k.pollToken.equals(q.param("t"))).findFirst().orElse(null);
        if (c == null) return ok(obj("status", "expired"));
        synchronized (c) {
          if (c.email == null) return ok(obj("status", now < c.expiresAt ? "pending" : "expired"));
          if (c.token == null) c.token = newSession(c.email);
          Obj m = obj("status", "active");
          m.putAll(signedIn(c.token, c.email));
          return ok(m);
        }
      }
      case "login" -> {
        Obj b = body(q);
        String email = b.str("email").trim().toLowerCase(Locale.ROOT), password = b.str("password");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "missing_fields", "Escribe tu correo y tu contraseña.");
        if (!passwordOk(email, password)) throw new Fail(401, "bad_credentials", "Correo o contraseña incorrectos.");
        return ok(signedIn(newSession(email), email));
      }
      case "me" -> {
        return ok(signedIn(null, session(q)));
      }
      case "logout" -> {
        session(q);
        sessions.remove(q.header("x-device-token"));
        return ok(obj("ok", true));
      }
      case "event" -> {
        session(q);
        Obj b = body(q);
        if (b.str("kind").isBlank() || b.str("id").isBlank()) throw new Fail(400, "missing_fields", "Faltan kind e id.");
        if (b.str("kind").equals("vod")) {
          Obj v = vodById.getOrDefault(b.str("id"), seriesOfEpisode.get(b.str("id")));
          if (v == null) throw notFound("No encontramos ese título.");
          plays.merge(v.str("id"), 1, Integer::sum);
        }
        return ok(obj("ok", true));
      }
      default -> throw new IllegalStateException(what);
    }
  }

  /** The activation page that the phone opens: links a TV code to an account. */
  private Reply activate(Req q) throws IOException {
    if (!q.method().equals("POST")) return page(200, null, q.param("code"));
    Map<String, String> f = form(bodyText(q));
    String code = f.getOrDefault("code", "").trim(), email = f.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
    String typed = code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    if (typed.isEmpty() || email.isEmpty() || f.getOrDefault("password", "").isEmpty())
      return page(400, "Completa el código, el correo y la contraseña.", code);
    Code c = codes.values().stream().filter(k -> k.code.replace("-", "").equals(typed)).findFirst().orElse(null);
    if (c == null || c.expiresAt <= System.currentTimeMillis())
      return page(400, "El código no existe o ya venció. Pide uno nuevo en la TV.", code);
    if (!passwordOk(email, f.get("password"))) return page(400, "Correo o contraseña incorrectos.", code);
    synchronized (c) {
      if (c.email != null && !c.email.equals(email)) return page(400, "Ese código ya se usó.", code);
      c.email = email;
    }
    return page(200, "Listo: el dispositivo quedó activado con " + email + "." + (vip(email) > System.currentTimeMillis() ? ""
        : " Tu acceso no está activo todavía: paga el acceso (US$3 · 30 días) para ver contenido."), null);
  }

  private static Reply page(int status, String message, String code) {
    String form = "<form method=\"post\" action=\"/activar\"><p><label>Código <input name=\"code\" value=\"" + esc(code)
        + "\"></label></p><p><label>Correo <input name=\"email\" type=\"email\"></label></p><p><label>Contraseña "
        + "<input name=\"password\" type=\"password\"></label></p><p><button>Activar</button></p></form>";
    return text(status, HTML, "<!doctype html><html lang=\"es\"><meta charset=\"utf-8\"><meta name=\"viewport\" "
        + "content=\"width=device-width\"><title>Activar dispositivo</title><h1>Activar dispositivo</h1>"
        + (message == null ? "" : "<p>" + esc(message) + "</p>") + (code == null ? "" : form));
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ── content (token and payment checked by route) ──

  private Reply content(Req q, String p) {
    String[] seg = p.split("/", 3);
    String id = seg.length == 3 ? seg[2] : null;
    switch (seg[0] + "/" + (seg.length > 1 ? seg[1] : "") + (id == null ? "" : "/*")) {
      case "live/channels":
        return ok(obj("categories", channels.stream().map(c -> c.str("category")).distinct().map(n -> obj("name", n)).toList(),
            "channels", channels.stream().map(c -> channel(q, c)).toList()));
      case "sports/channels":
        return ok(obj("channels", channels.stream().filter(c -> c.str("category").equals(data.str("sportsCategory")))
            .map(c -> channel(q, c)).toList()));
      case "live/play/*":
        return ok(obj("streams", channel(q, find(channels, "id", id, "No encontramos ese canal.")).get("streams")));
      case "vod/home":
        return ok(vodHome(q));
      case "vod/categories":
        return ok(obj("categories", ofType(q).stream().flatMap(v -> v.strs("genres").stream()).distinct()
            .sorted(collator()).map(n -> obj("name", n)).toList()));
      case "vod/list":
        return ok(vodList(q));
      case "vod/item/*":
        return ok(vodItem(q, vod(id)));
      case "vod/play/*": {
        Obj v = vod(id);
        List<Obj> eps = v.<Obj>list("seasons").stream().flatMap(s -> s.<Obj>list("episodes").stream()).toList();
        String ep = q.param("episode").isEmpty() && !eps.isEmpty() ? eps.get(0).str("id") : q.param("episode");
        if (!ep.isEmpty() || v.str("type").equals("series")) find(eps, "id", ep, "Ese episodio no es de este título.");
        return ok(obj("streams", List.of(obj("label", "Original", "kind", "file", "url", q.base() + "/media/film.wav"))));
      }
      case "vod/search": {
        String needle = fold(q.param("q").trim());
        List<Obj> hits = vods.stream().filter(v -> !needle.isEmpty() && fold(v.str("title")).contains(needle)).toList();
        return ok(obj("movies", cards(q, hits, "movie"), "series", cards(q, hits, "series")));
      }
      case "sports/agenda":
        return ok(agenda(q));
      case "sports/event":
        return ok(event(q));
      case "sports/resolve":
        return ok(resolve(q));
      default:
        throw notFound("No existe /api/" + p + ".");
    }
  }

  private static Obj find(List<Obj> list, String key, String value, String message) {
    return list.stream().filter(m -> m.str(key).equals(value)).findFirst().orElseThrow(() -> notFound(message));
  }

  private static Obj channel(Req q, Obj c) {
    String id = c.str("id");
    return obj("id", id, "name", c.get("name"), "logo", img(q, "logo-" + id), "category", c.get("category"),
        "streams", streams(q, "ch:" + id, id, c));
  }

  /** The data's stream options as StreamOpt objects: "web" gets a page, "ref" a reference, others a url. */
  private static List<Obj> streams(Req q, String ref, String owner, Obj o) {
    List<Obj> specs = o.list("streams"), out = new ArrayList<>();
    for (int i = 0; i < specs.size(); i++) {
      Obj s = specs.get(i), opt = obj("label", s.get("label"), "kind", s.get("kind"));
      switch (s.str("kind")) {
        case "web" -> opt.put("page", q.base() + "/web/" + owner);
        case "ref" -> opt.put("resolve", ref + ":" + i);
        default -> opt.put("url", q.base() + "/media/" + s.str("media") + ".wav");
      }
      out.add(opt);
    }
    return out;
  }

  /** A "ref" option's reference, "ev:<match>:<n>" or "ch:<channel>:<n>", → {"url": its media}. */
  private Obj resolve(Req q) {
    String[] r = q.param("r").split(":");
    List<Obj> owners = r.length != 3 ? List.of() : r[0].equals("ev") ? matches : r[0].equals("ch") ? channels : List.of();
    Obj owner = owners.stream().filter(o -> o.str("id").equals(r[1])).findFirst().orElse(null);
    if (owner != null && owners == matches && elapsed(owner) >= 1) throw new Fail(404, "ended", "La transmisión ya terminó.");
    List<Obj> specs = owner == null ? List.of() : owner.list("streams");
    int n = r.length == 3 && r[2].matches("\\d{1,3}") ? Integer.parseInt(r[2]) : -1;
    if (n < 0 || n >= specs.size() || !specs.get(n).str("kind").equals("ref"))
      throw new Fail(404, "unknown_reference", "Esa señal no está disponible.");
    return obj("url", q.base() + "/media/" + specs.get(n).str("media") + ".wav");
  }

  // ── films and series ──

  private Obj vod(String id) {
    if (!vodById.containsKey(id)) throw notFound("No encontramos ese título.");
    return vodById.get(id);
  }

  private List<Obj> ofType(Req q) {
    String type = q.param("type");
    if (!type.equals("movie") && !type.equals("series")) throw new Fail(400, "bad_type", "El tipo debe ser movie o series.");
    return vods.stream().filter(v -> v.str("type").equals(type)).toList();
  }

  private static Obj card(Req q, Obj v) {
    String id = v.str("id");
    return obj("id", id, "type", v.get("type"), "title", v.get("title"), "year", v.get("year"), "poster", img(q, "poster-" + id),
        "backdrop", img(q, "backdrop-" + id), "rating", v.get("rating"), "overview", v.get("overview"), "genres", v.get("genres"));
  }

  private static List<Obj> cards(Req q, List<Obj> list, String type) {
    return list.stream().filter(v -> v.str("type").equals(type)).map(v -> card(q, v)).toList();
  }

  private static Comparator<Obj> descending(String key) { return Comparator.comparingDouble((Obj v) -> -v.num(key)); }

  private static Collator collator() { return Collator.getInstance(Locale.forLanguageTag("es")); }

  private Obj vodList(Req q) {
    String category = q.param("category");
    Collator col = collator();
    Comparator<Obj> az = (a, b) -> col.compare(a.str("title"), b.str("title"));
    Comparator<Obj> c = switch (q.param("sort").isEmpty() ? "recent" : q.param("sort")) {
      case "recent" -> descending("year");
      case "rating" -> descending("rating");
      case "year" -> descending("year").thenComparing(az);
      case "az" -> az;
      default -> throw new Fail(400, "bad_sort", "Orden desconocido: usa recent, rating, year o az.");
    };
    // sorting an ordered stream is stable: ties keep the data order
    List<Obj> items = ofType(q).stream().filter(v -> category.isEmpty()
        || v.strs("genres").stream().anyMatch(category::equalsIgnoreCase)).sorted(c).toList();
    int page = Math.max(1, number(q, "page", 1)), limit = Math.min(100, Math.max(1, number(q, "limit", 48)));
    int from = Math.min(items.size(), (page - 1) * limit), to = Math.min(items.size(), from + limit);
    return obj("page", page, "pages", (items.size() + limit - 1) / limit,
        "items", items.subList(from, to).stream().map(v -> card(q, v)).toList());
  }

  private static int number(Req q, String k, int fallback) {
    return q.param(k).matches("\\d{1,6}") ? Integer.parseInt(q.param(k)) : fallback;
  }

  private static Obj vodItem(Req q, Obj v) {
    Obj m = card(q, v);
    m.putAll(obj("cast", v.get("cast"), "director", v.get("director"), "runtime", v.get("runtime")));
    if (v.str("type").equals("movie")) return m;
    String minutes = v.str("minutes") + " min";
    m.put("duration", minutes);
    m.put("seasons", v.<Obj>list("seasons").stream().map(s -> obj("season", s.get("season"), "episodes",
        s.<Obj>list("episodes").stream().map(e -> obj("id", e.get("id"), "episode", e.get("episode"), "title", e.get("title"),
            "overview", e.get("overview"), "still", img(q, "still-" + e.str("id")), "duration", minutes)).toList())).toList());
    return m;
  }

  private Obj vodHome(Req q) {
    Obj top = data.obj("top10"), ranked = new Obj(), mostPlayed = new Obj();
    for (String type : List.of("movies", "series")) {
      List<Obj> cards = new ArrayList<>();
      for (String id : top.strs(type)) cards.add(card(q, vod(id)));
      for (int i = 0; i < cards.size(); i++) cards.get(i).put("rank", i + 1);
      ranked.put(type, cards);
      String t = type.equals("movies") ? "movie" : "series";
      mostPlayed.put(type, vods.stream().filter(v -> v.str("type").equals(t) && plays.containsKey(v.str("id")))
          .sorted(Comparator.comparingInt(v -> -plays.get(v.str("id")))).limit(10).map(v -> card(q, v)).toList());
    }
    List<Obj> hero = new ArrayList<>(ranked.<Obj>list("movies").stream().limit(3).toList());
    hero.addAll(ranked.<Obj>list("series").stream().limit(2).toList());
    List<Obj> rows = new ArrayList<>(List.of(
        obj("title", "Estrenos", "items", cards(q, vods.stream().sorted(descending("year")).toList(), "movie").stream().limit(12).toList()),
        obj("title", "Mejor valoradas", "items", vods.stream().sorted(descending("rating")).limit(12).map(v -> card(q, v)).toList())));
    vods.stream().flatMap(v -> v.strs("genres").stream()).distinct().forEach(g -> rows.add(obj("title", g,
        "items", vods.stream().filter(v -> v.strs("genres").contains(g)).map(v -> card(q, v)).toList())));
    ranked.put("source", top.get("source"));
    return obj("hero", hero, "top10", ranked, "topApp", mostPlayed, "rows", rows);
  }

  /** Lower case without accents, for search. */
  private static String fold(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  // ── sports ──

  /** The agenda day: today ± the match's "day". */
  private LocalDate day(Obj m) { return anchorDay.plusDays((long) m.num("day")); }

  private long startsAt(Obj m) { return anchor + ((long) m.num("day") * 1440 + (long) m.num("at")) * 60_000; }

  private Obj sport(Obj m) { return find(sports, "key", m.str("sport"), "Deporte desconocido."); }

  /** Time since kick-off as a share of the sport's length: below 0 not started, 1 or more over. */
  private double elapsed(Obj m) { return (System.currentTimeMillis() - startsAt(m)) / (sport(m).num("minutes") * 60_000); }

  /** A full Match; state, status, clock and scores follow from the time since startsAt. */
  private Obj match(Req q, Obj m) {
    Obj sport = sport(m), home = team(q, m.str("home")), away = team(q, m.str("away"));
    double e = elapsed(m), p = Math.min(1, Math.max(0, e));
    String state = e < 0 ? "pre" : e < 1 ? "in" : "post", status = e < 0 ? "Programado" : "Finalizado", clock = null;
    if (state.equals("in")) {
      List<String> periods = sport.strs("periods");
      int i = Math.min(periods.size() - 1, (int) (p * periods.size()));
      double within = p * periods.size() - i, len = sport.num("periodLength");
      status = periods.get(i);
      if (sport.str("clock").equals("up")) clock = (int) ((i + within) * len + 1) + "'";
      int left = (int) Math.round(len * 60 * (1 - within));
      if (sport.str("clock").equals("down")) clock = String.format("%02d:%02d", left / 60, left % 60);
    }
    if (!state.equals("pre")) {
      List<Number> fin = m.list("final");
      long h = (long) Math.floor(fin.get(0).doubleValue() * p), a = (long) Math.floor(fin.get(1).doubleValue() * p);
      home.put("score", String.valueOf(h));
      away.put("score", String.valueOf(a));
      if (state.equals("post")) {
        home.put("winner", h > a);
        away.put("winner", a > h);
      }
    }
    return obj("id", m.get("id"), "date", day(m).toString(), "startsAt", startsAt(m), "sport", sport.get("key"),
        "sportLabel", sport.get("label"), "tournament", tournaments.obj(m.str("tournament")).get("name"),
        "leagueLogo", img(q, "league-" + m.str("tournament")), "home", home, "away", away, "state", state, "status", status,
        "estimated", sport.get("clock") == null, "clock", clock,
        "venue", m.getOrDefault("venue", teams.obj(m.str("home")).get("venue")),
        "streams", state.equals("post") ? List.of() : streams(q, "ev:" + m.str("id"), m.str("id"), m));
  }

  private Obj team(Req q, String key) {
    Obj t = teams.obj(key);
    return obj("name", t.get("name"), "short", t.get("short"), "logo", img(q, "crest-" + key), "color", t.get("color"));
  }

  private Obj agenda(Req q) {
    LocalDate date;
    try {
      date = q.param("date").isEmpty() ? LocalDate.now(zone) : LocalDate.parse(q.param("date"));
    } catch (DateTimeException e) {
      throw new Fail(400, "bad_date", "Fecha inválida: usa AAAA-MM-DD.");
    }
    List<Obj> events = matches.stream().filter(m -> day(m).equals(date)).sorted(Comparator.comparingLong(this::startsAt))
        .map(m -> match(q, m)).toList();
    return obj("sports", sports.stream().filter(s -> events.stream().anyMatch(e -> e.get("sport").equals(s.get("key"))))
        .map(s -> obj("key", s.get("key"), "label", s.get("label"))).toList(), "events", events);
  }

  private Obj event(Req q) {
    Obj m = find(matches, "id", q.param("id"), "No encontramos ese partido."), ev = match(q, m);
    double p = Math.min(1, elapsed(m));
    List<Obj> stats = new ArrayList<>(), news = new ArrayList<>();
    for (int side = 0; side < 2 && p >= 0 && m.get("stats") != null; side++) {
      Obj values = new Obj();
      for (String k : m.obj("stats").keySet()) {
        double v = m.obj("stats").<Number>list(k).get(side).doubleValue();
        values.put(k, (long) Math.floor(k.startsWith("posesion") || k.startsWith("precision") ? v : v * p));
      }
      stats.add(obj("homeAway", side == 0 ? "home" : "away", "stats", values));
    }
    // other matches of the sport, those of the same tournament first
    List<Obj> related = matches.stream().filter(o -> o != m && o.get("sport").equals(m.get("sport")))
        .sorted(Comparator.comparingInt(o -> o.get("tournament").equals(m.get("tournament")) ? 0 : 1)).limit(6).map(o -> {
      Obj r = match(q, o), h = r.obj("home"), a = r.obj("away");
      return obj("id", r.get("id"), "date", r.get("date"), "startsAt", r.get("startsAt"), "tournament", r.get("tournament"),
          "home", obj("name", h.get("name"), "logo", h.get("logo")), "away", obj("name", a.get("name"), "logo", a.get("logo")),
          "score", h.get("score") == null ? null : obj("home", h.get("score"), "away", a.get("score")),
          "state", r.get("state"), "clock", r.get("clock"));
    }).toList();
    String t = m.str("tournament");
    for (Obj n : tournaments.obj(t).<Obj>list("news"))
      news.add(obj("image", img(q, "news-" + t + "-" + (news.size() + 1)), "title", n.get("title"), "summary", n.get("summary")));
    return obj("event", ev, "stats", stats, "related", related, "news", news);
  }

  // ── files: media, images, QR, web player pages ──

  private Reply media(Req q, String name) {
    if (!MEDIA.containsKey(name)) throw notFound("No existe ese archivo.");
    byte[] b = files.computeIfAbsent("wav:" + name, k -> wav(MEDIA.get(name)));
    Headers h = q.x().getResponseHeaders();
    h.set("Accept-Ranges", "bytes");
    String range = q.header("Range");
    if (range == null) return new Reply(200, "audio/wav", b);
    Matcher r = Pattern.compile("bytes=(\\d{0,12})-(\\d{0,12})").matcher(range.trim());
    long len = b.length, from = -1, to = len - 1;
    if (r.matches() && !r.group(1).isEmpty()) {
      from = Long.parseLong(r.group(1));
      if (!r.group(2).isEmpty()) to = Math.min(Long.parseLong(r.group(2)), len - 1);
    } else if (r.matches() && !r.group(2).isEmpty()) {
      from = Math.max(0, len - Long.parseLong(r.group(2)));
    }
    // HTTP has a server ignore a Range of a unit it does not know and send the whole file with
    // 200. Here that case gets 416, as do several ranges in one header and a last byte before the
    // first, as in bytes=5-3.
    if (from < 0 || from >= len || from > to) {
      h.set("Content-Range", "bytes */" + len);
      return new Reply(416, "audio/wav", new byte[0]);
    }
    h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
    return new Reply(206, "audio/wav", Arrays.copyOfRange(b, (int) from, (int) to + 1));
  }

  /** PCM 16-bit mono 8 kHz WAV of a quiet 440 Hz tone. */
  private static byte[] wav(int seconds) {
    int rate = 8000, n = rate * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(2 * n);
    for (int i = 0; i < n; i++) b.putShort((short) (600 * Math.sin(2 * Math.PI * 440 * i / rate)));
    return b.array();
  }

  private static String img(Req q, String name) { return q.base() + "/img/" + name + ".png"; }

  /** One solid colour derived from the name; posters portrait, backdrops, stills and news landscape. */
  private static byte[] placeholder(String name) {
    boolean poster = name.startsWith("poster-"), wide = name.matches("(backdrop|still|news)-.*");
    BufferedImage img = new BufferedImage(poster ? 200 : wide ? 320 : 96, poster ? 300 : wide ? 180 : 96, BufferedImage.TYPE_INT_RGB);
    int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.7f);
    for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
    return png(img);
  }

  private static byte[] png(BufferedImage img) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The QR code of a handed-out code's activation address. */
  private Reply qr(Req q, String code) throws IOException {
    if (!codes.containsKey(code)) throw notFound("Ese código no existe.");
    try {
      BitMatrix m = new QRCodeWriter().encode(q.base() + "/activar?code=" + code, BarcodeFormat.QR_CODE, 300, 300,
          Map.of(EncodeHintType.MARGIN, 2));
      BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
      return new Reply(200, "image/png", png(img));
    } catch (WriterException e) {
      throw new IOException(e);
    }
  }

  /** The page of a "web" option: a small player of the live audio, for a match or a channel. */
  private Reply webPage(String id) {
    String title = null;
    for (Obj c : channels) if (c.str("id").equals(id)) title = c.str("name");
    for (Obj m : matches) if (m.str("id").equals(id)) title = teams.obj(m.str("home")).str("name") + " vs " + teams.obj(m.str("away")).str("name");
    if (title == null) throw notFound("No existe esa página.");
    return text(200, HTML, "<!doctype html><html lang=\"es\"><meta charset=\"utf-8\"><title>" + esc(title) + "</title><h1>"
        + esc(title) + "</h1><audio controls autoplay src=\"/media/live.wav\"></audio>");
  }
}
