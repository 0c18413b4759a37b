// Backend stand-in (stubs/) for the app's tests and start command, not the real service.
// Minimal JSON: parse() gives Obj (an ordered map) / List / String / Long / Double / Boolean / null;
// write() turns those back into text, leaving out null object members.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
  /** A JSON object, with typed getters for the stand-in's data. */
  static final class Obj extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    String str(String k) { return get(k) == null ? "" : get(k).toString(); }

    double num(String k) { return get(k) instanceof Number n ? n.doubleValue() : 0; }

    Obj obj(String k) { return (Obj) get(k); }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String k) { return get(k) == null ? List.of() : (List<T>) get(k); }

    List<String> strs(String k) { return list(k).stream().map(String::valueOf).toList(); }
  }

  /** An object from key, value pairs; null values are left out. */
  static Obj obj(Object... kv) {
    Obj o = new Obj();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  private final String s;
  private int i;

  private Json(String s) { this.s = s; }

  static Object parse(String text) {
    Json p = new Json(text);
    Object v = p.value();
    p.ws();
    if (p.i < text.length()) throw p.fail("texto de más");
    return v;
  }

  private IllegalArgumentException fail(String why) { return new IllegalArgumentException("JSON inválido en " + i + ": " + why); }

  private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

  private char next() {
    ws();
    if (i >= s.length()) throw fail("fin inesperado");
    return s.charAt(i);
  }

  private Object value() {
    char c = next();
    if (c == '{') {
      Obj m = new Obj();
      i++;
      if (next() == '}') { i++; return m; }
      do {
        if (next() != '"') throw fail("se esperaba una clave");
        String k = string();
        if (next() != ':') throw fail("se esperaba :");
        i++;
        m.put(k, value());
      } while (more('}'));
      return m;
    }
    if (c == '[') {
      List<Object> l = new ArrayList<>();
      i++;
      if (next() == ']') { i++; return l; }
      do l.add(value()); while (more(']'));
      return l;
    }
    if (c == '"') return string();
    for (String w : new String[] {"true", "false", "null"})
      if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
    int start = i;
    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
    String n = s.substring(start, i);
    try {
      // A number here is any run of + - digits . e E that parses as a long or a double. So +1, .5,
      // 1. and 012 are read, though standard JSON allows none of them. An integer beyond the long
      // range ends in valor desconocido, where standard JSON accepts it.
      return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    } catch (NumberFormatException e) {
      throw fail("valor desconocido");
    }
  }

  /** After an element: true on ',', false on the closing character. */
  private boolean more(char close) {
    char c = next();
    i++;
    if (c == ',' || c == close) return c == ',';
    throw fail("se esperaba , o " + close);
  }

  private String string() {
    StringBuilder b = new StringBuilder();
    for (i++; ; ) {
      if (i >= s.length()) throw fail("texto sin cerrar");
      char c = s.charAt(i++);
      if (c == '"') return b.toString();
      // Control characters inside a string are kept as they come, whereas standard JSON requires
      // them to be escaped.
      if (c != '\\') { b.append(c); continue; }
      char e = s.charAt(i++);
      if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
      else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
    }
  }

  static String write(Object v) {
    StringBuilder b = new StringBuilder();
    write(v, b);
    return b.toString();
  }

  private static void write(Object v, StringBuilder b) {
    if (v == null) b.append("null");
    else if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) b.append(d.longValue());
    else if (v instanceof Number || v instanceof Boolean) b.append(v);
    else if (v instanceof Map<?, ?> m) {  // (a comma before every member but the first)
      b.append('{');
      m.forEach((k, e) -> {
        if (e == null) return;
        quote(k.toString(), b.append(b.charAt(b.length() - 1) == '{' ? "" : ","));
        write(e, b.append(':'));
      });
      b.append('}');
    } else if (v instanceof Iterable<?> l) {
      b.append('[');
      l.forEach(o -> write(o, b.append(b.charAt(b.length() - 1) == '[' ? "" : ",")));
      b.append(']');
    } else quote(v.toString(), b);
  }

  private static void quote(String str, StringBuilder b) {
    b.append('"');
    for (char c : str.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    b.append('"');
  }
}
