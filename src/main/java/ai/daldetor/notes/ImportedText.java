/*
 * Turns pasted text into a note body or checklist and a title, enforcing size limits and throwing
 * IllegalArgumentException with a user-facing message on bad input.
 */
package ai.daldetor.notes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImportedText {
  static final int MAX_ITEMS = 1000;
  static final int MAX_TEXT = 100_000;
  static final int MAX_TITLE = 200;
  /**
   * Matches an optional bullet and then a [ ], [x] or [X] box; for "- [x] Milk", group 1 is "x"
   * and group 2 is "Milk".
   */
  static final Pattern MARKER =
      Pattern.compile("^(?:[-*+•‣]\\s+)?\\[([ xX])\\]\\s*(.*)$");
  /**
   * Strips a bullet, or a number of up to four digits followed by . or ), so "12) Eggs" yields
   * "Eggs".
   */
  static final Pattern BULLET =
      Pattern.compile("^(?:[-*+•‣]\\s+|\\d{1,4}[.)]\\s+)(.*)$");

  static String validate(String body) {
    if (body == null || body.trim().isEmpty()) {
      throw new IllegalArgumentException("Add some text before saving");
    }
    // The limit applies before line endings are normalized, so each CRLF pair counts as two
    // characters.
    if (body.length() > MAX_TEXT) {
      throw new IllegalArgumentException("Use no more than 100,000 characters per import");
    }
    return body.replace("\r\n", "\n").replace('\r', '\n');
  }

  static String body(String source, boolean checklist) {
    String value = validate(source);
    if (!checklist) return value;
    StringBuilder result = new StringBuilder();
    int items = 0;
    for (String raw : value.split("\n", -1)) {
      String line = raw.trim();
      if (line.isEmpty()) continue;
      boolean done = false;
      String item;
      Matcher marker = MARKER.matcher(line);
      if (marker.matches()) {
        done = !marker.group(1).equals(" ");
        item = marker.group(2);
      } else if (line.startsWith("☑") || line.startsWith("☐") || line.startsWith("✅")) {
        done = !line.startsWith("☐");
        item = line.substring(1).trim();
      } else {
        Matcher bullet = BULLET.matcher(line);
        item = bullet.matches() ? bullet.group(1) : line;
      }
      if (item.trim().isEmpty()) continue;
      // Items are counted only after blank and marker-only lines have been skipped.
      if (++items > MAX_ITEMS) {
        throw new IllegalArgumentException("Use no more than 1,000 checklist items");
      }
      if (result.length() > 0) result.append('\n');
      result.append(done ? "[x] " : "[ ] ").append(item.trim());
    }
    if (items == 0) throw new IllegalArgumentException("Add at least one checklist item");
    return result.toString();
  }

  static String title(String source, boolean checklist) {
    String value = source == null ? "" : source.trim();
    if (value.length() > MAX_TITLE) {
      throw new IllegalArgumentException("Use a title of 200 characters or fewer");
    }
    // A null or blank title falls back to a default chosen by the mode.
    return value.isEmpty() ? (checklist ? "Imported checklist" : "Imported note") : value;
  }
}
