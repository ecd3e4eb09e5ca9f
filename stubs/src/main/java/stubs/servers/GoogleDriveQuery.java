// Stand-in: the search query language of the Google Drive API v3 (the q of files.list), for GoogleDrive.
package stubs.servers;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.servers.GoogleDrive.DriveError;
import stubs.servers.GoogleDrive.DriveFile;

/**
 * Reads a q such as "fullText contains 'Report'", "'root' in parents" or "name = 'a' and not
 * mimeType = 'application/vnd.google-apps.folder'" as a test of a file. Terms: name and mimeType
 * (=, !=, contains), fullText (contains), parents (in), trashed and starred (=, != true or false),
 * createdTime and modifiedTime (=, !=, <, <=, >, >=), joined by and, or, not and parentheses.
 * Strings are in single quotes with \' and \\ escaped. Anything else is refused as Drive does: 400
 * "Invalid Value" of q.
 */
final class GoogleDriveQuery {

  private static final Pattern TOKEN =
      Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|([()])|(!=|<=|>=|[=<>])|([A-Za-z][A-Za-z0-9_]*))");

  private final List<String> tokens = new ArrayList<>();

  private final UnaryOperator<String> parentAlias;

  private int next;

  private GoogleDriveQuery(final UnaryOperator<String> parentAlias) {
    this.parentAlias = parentAlias;
  }

  /**
   * @param q the query
   * @param parentAlias gives the id that a parent id such as "root" stands for
   * @return the test of a file
   */
  static Predicate<DriveFile> parse(final String q, final UnaryOperator<String> parentAlias) throws DriveError {
    final GoogleDriveQuery query = new GoogleDriveQuery(parentAlias);
    final String source = q.stripTrailing();
    final Matcher matcher = TOKEN.matcher(source);
    int end = 0;
    while (end < source.length() && matcher.find(end) && matcher.start() == end) {
      // A string token keeps its quote in front, so that it differs from a word.
      query.tokens.add(matcher.group(1) != null ? "'" + matcher.group(1).replaceAll("\\\\(.)", "$1") : matcher.group().trim());
      end = matcher.end();
    }
    if (end < source.length()) {
      throw invalid();
    }
    final Predicate<DriveFile> test = query.or();
    if (query.next != query.tokens.size()) {
      throw invalid();
    }
    return test;
  }

  private Predicate<DriveFile> or() throws DriveError {
    Predicate<DriveFile> test = and();
    while (keyword("or")) {
      test = test.or(and());
    }
    return test;
  }

  private Predicate<DriveFile> and() throws DriveError {
    Predicate<DriveFile> test = unary();
    while (keyword("and")) {
      test = test.and(unary());
    }
    return test;
  }

  private Predicate<DriveFile> unary() throws DriveError {
    if (keyword("not")) {
      return unary().negate();
    }
    if (keyword("(")) {
      final Predicate<DriveFile> test = or();
      if (!keyword(")")) {
        throw invalid();
      }
      return test;
    }
    if (peek().startsWith("'")) {
      final String value = take().substring(1);
      if (!keyword("in") || !keyword("parents")) {
        throw invalid();
      }
      final String parent = parentAlias.apply(value);
      return file -> file.parents().contains(parent);
    }
    final String field = take();
    final String operator = take().toLowerCase(Locale.ROOT);
    final String value = take();
    return comparison(field, operator, value);
  }

  private static Predicate<DriveFile> comparison(final String field, final String operator, final String value)
      throws DriveError {
    final boolean string = value.startsWith("'");
    final String text = value.substring(string ? 1 : 0);
    switch (field + " " + (string ? "string" : text.toLowerCase(Locale.ROOT))) {
      case "name string":
      case "mimeType string":
        return textTest(operator, text, file -> field.equals("name") ? file.name() : file.mimeType());
      case "fullText string":
        if (operator.equals("contains")) {
          return file -> file.fullText().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
        }
        throw invalid();
      case "trashed true":
      case "trashed false":
      case "starred true":
      case "starred false":
        final boolean wanted = Boolean.parseBoolean(text);
        if (operator.equals("=") || operator.equals("!=")) {
          return file -> (file.metadata.path(field).asBoolean(false) == wanted) == operator.equals("=");
        }
        throw invalid();
      case "createdTime string":
      case "modifiedTime string":
        final Instant time = instant(text);
        return file -> compare(operator, OffsetDateTime.parse(file.metadata.path(field).asText()).toInstant().compareTo(time));
      default:
        throw invalid();
    }
  }

  private static Predicate<DriveFile> textTest(final String operator, final String text,
      final Function<DriveFile, String> value) throws DriveError {
    switch (operator) {
      case "=":
        return file -> value.apply(file).equals(text);
      case "!=":
        return file -> !value.apply(file).equals(text);
      case "contains":
        return file -> value.apply(file).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
      default:
        throw invalid();
    }
  }

  private static boolean compare(final String operator, final int comparison) {
    switch (operator) {
      case "=":
        return comparison == 0;
      case "!=":
        return comparison != 0;
      case "<":
        return comparison < 0;
      case "<=":
        return comparison <= 0;
      case ">":
        return comparison > 0;
      default:
        return comparison >= 0;
    }
  }

  /**
   * @return the time of an RFC 3339 date-time; without a zone it is UTC
   */
  private static Instant instant(final String text) throws DriveError {
    try {
      return OffsetDateTime.parse(text.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? text : text + "Z").toInstant();
    } catch (DateTimeParseException e) {
      throw invalid();
    }
  }

  private boolean keyword(final String word) {
    if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
      next++;
      return true;
    }
    return false;
  }

  private String peek() throws DriveError {
    if (next >= tokens.size()) {
      throw invalid();
    }
    return tokens.get(next);
  }

  private String take() throws DriveError {
    final String token = peek();
    next++;
    return token;
  }

  private static DriveError invalid() {
    return DriveError.invalid("q", "Invalid Value");
  }
}
