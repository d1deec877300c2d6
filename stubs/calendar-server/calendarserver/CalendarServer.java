// Stand-in for the Google Calendar API server (stubs/, see README), which can't be had here.
// A small HTTP server on 127.0.0.1 that answers the three calls the app makes (colors,
// calendarList, events.list), computed from the calendars and events a run hands it in the API's
// own JSON shapes. Start it as a process with: CalendarServer <data.json> [port]
package calendarserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarServer {
  private static final String PREFIX = "/calendar/v3/";
  private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

  /** What the server holds: the colour palette, the calendar list and each calendar's events. */
  public static class Data extends GenericJson {
    @Key public Colors colors;
    @Key public List<CalendarListEntry> calendars = new ArrayList<>();
    @Key public Map<String, List<Event>> events = new HashMap<>();
  }

  private final Data data;
  private final HttpServer server;

  public CalendarServer(Data data, int port) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext(PREFIX, this::handle);
  }

  public static void main(String[] args) throws IOException {
    Data data = JSON.fromString(new String(Files.readAllBytes(Paths.get(args[0])),
        StandardCharsets.UTF_8), Data.class);
    CalendarServer server = new CalendarServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 0);
    server.start();
    System.out.println("Calendar server at " + server.getRootUrl());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The root URL that the app's api_root_url setting takes. */
  public String getRootUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    // Any token after "Bearer " is accepted here, whereas the real Calendar API answers 401 to a
    // token it cannot validate.
    if (auth == null || !auth.startsWith("Bearer ")) {
      sendError(exchange, 401, "Login Required");
    } else if (path.equals("colors")) {
      send(exchange, 200, data.colors);
    } else if (path.equals("users/me/calendarList")) {
      send(exchange, 200, new CalendarList().setItems(data.calendars));
    } else if (path.startsWith("calendars/") && path.endsWith("/events")) {
      String calendarId = path.substring("calendars/".length(), path.length() - "/events".length());
      List<Event> events = data.events.get(calendarId);
      if (events == null) {
        sendError(exchange, 404, "Not Found");
      } else {
        send(exchange, 200, listEvents(events, query));
      }
    } else {
      sendError(exchange, 404, "Not Found");
    }
  }

  private static Events listEvents(List<Event> all, Map<String, String> query) {
    List<Event> matches = new ArrayList<>();
    String q = query.get("q");
    // Only q and timeMin filter the events here. timeMax, which the real API uses to drop events
    // starting at or after it, is ignored.
    DateTime timeMin = query.containsKey("timeMin") ? DateTime.parseRfc3339(query.get("timeMin")) : null;
    for (Event event : all) {
      if ((q == null || matchesWords(event, q))
          && (timeMin == null || value(event.getEnd()) > timeMin.getValue())) {
        matches.add(event);
      }
    }
    // startTime ordering is applied here even without singleEvents=true, which the real API
    // requires before it accepts orderBy=startTime.
    if ("startTime".equals(query.get("orderBy"))) {
      matches.sort(Comparator.comparingLong(event -> value(event.getStart())));
    }
    // The page token here is just the index of the next match. For example, with 3 matches and
    // maxResults=2 the first page returns token "2".
    int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
    int size = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 250;
    int to = Math.min(matches.size(), from + size);
    Events page = new Events().setItems(new ArrayList<>(matches.subList(from, to)));
    if (to < matches.size()) {
      page.setNextPageToken(String.valueOf(to));
    }
    return page;
  }

  /** Each word of the query must be a whole word of the summary, description or location. */
  private static boolean matchesWords(Event event, String q) {
    List<String> words = new ArrayList<>();
    for (String text : new String[] {event.getSummary(), event.getDescription(), event.getLocation()}) {
      if (text != null) {
        words.addAll(Arrays.asList(text.toLowerCase(Locale.ROOT).split("\\W+")));
      }
    }
    for (String word : q.toLowerCase(Locale.ROOT).split("\\W+")) {
      if (!word.isEmpty() && !words.contains(word)) {
        return false;
      }
    }
    return true;
  }

  private static long value(EventDateTime time) {
    return (time.getDateTime() != null ? time.getDateTime() : time.getDate()).getValue();
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
    GenericJson error = new GenericJson();
    error.set("code", code);
    error.set("message", message);
    error.set("errors", Arrays.asList(new GenericJson().set("domain", "global").set("message", message)));
    send(exchange, code, new GenericJson().set("error", error));
  }

  private static void send(HttpExchange exchange, int code, Object body) throws IOException {
    byte[] bytes = JSON.toString(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
