/*
 * Replays a text file of calls against the app as if it were the Dart side, and prints what comes
 * back. Each line of the file is either "method json" on the control channel or "channel/method
 * json". The line is sent through the DartSide bridge, the test waits for its answer, and then
 * prints one of four results: parked, not implemented, a value or an error. Blank and "#" lines
 * only flush messages the app has pushed to Dart. A running count into the bridge's sentToDart
 * list makes sure each pushed message is printed exactly once. fromJson and show convert between
 * the file's JSON and call values, with byte arrays written as "base64:" strings.
 */
package net.ixvano.app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays the Dart side from the calls file named by -Dcalls (see README),
 * printing each answer and every message the app sends to Dart. Run on demand only.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayCalls {
    @Test
    public void play() throws Exception {
        DartSide dart = new DartSide();
        int shown = 0;
        // The calls system property must name a readable file, and every line is read before any
        // call is made.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                // Comment and blank lines still print messages the app sent on its own since the
                // last call.
                shown = printToDart(dart, shown);
                continue;
            }
            // Splits into at most two parts, so the JSON arguments may contain spaces; a line with
            // no arguments sends null.
            String[] parts = line.split("\\s+", 2);
            // Uses the last slash, so a channel name may itself contain slashes. For example,
            // "a/b/stop" gives channel "a/b" and method "stop". A bare "stop" has slash -1, so it
            // goes to the control channel with method "stop".
            int slash = parts[0].lastIndexOf('/');
            String channel = slash < 0 ? DartSide.CONTROL : parts[0].substring(0, slash);
            String method = parts[0].substring(slash + 1);
            Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
            int id = dart.jni.sendFromDart(channel, java.util.Arrays.asList(method, arguments));
            // The map is checked again afterwards, because the wait can end without an answer when
            // the app parks the call.
            DartSide.waitFor(() -> dart.jni.answers.containsKey(id));
            System.out.println("> " + line);
            if (!dart.jni.answers.containsKey(id)) {
                System.out.println("  no answer (parked until Android answers)");
            } else if (dart.jni.answers.get(id) == null) {
                System.out.println("  not implemented");
            } else {
                // A one-element answer is a success value; any other list is printed whole as the
                // error.
                List<?> answer = (List<?>) dart.jni.answers.get(id);
                System.out.println(answer.size() == 1 ? "  value " + show(answer.get(0)) : "  error " + show(answer));
            }
            shown = printToDart(dart, shown);
        }
    }

    /**
     * Prints only the entries from index shown onward, and returns the new size as the next
     * starting point. Each entry holds the channel at index 0 and the payload at index 1.
     */
    private static int printToDart(DartSide dart, int shown) {
        for (; shown < dart.jni.sentToDart.size(); shown++) {
            Object[] sent = dart.jni.sentToDart.get(shown);
            System.out.println("  to Dart on " + sent[0] + ": " + show(sent[1]));
        }
        return shown;
    }

    /** JSON to call arguments: objects become maps, arrays lists, "base64:..." strings bytes. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            // A LinkedHashMap keeps the keys in the order the JSONObject iterator yields them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("base64:")) {
            // Drops the seven-character "base64:" prefix; text that is not valid Base64 makes the
            // decoder throw.
            return Base64.getDecoder().decode(((String) value).substring(7));
        }
        // JSON null becomes Java null; numbers, booleans and other strings pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Mirrors fromJson for printing: bytes go back to "base64:" text, maps and lists are shown
     * recursively, and strings are JSON-quoted.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "base64:" + Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // The builder holds only "{" until the first entry is added, so length > 1 puts a
                // separator before every entry except the first.
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(show(entry.getValue()));
            }
            return text.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(text.length() > 1 ? ", " : "").append(show(item));
            }
            return text.append("]").toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
