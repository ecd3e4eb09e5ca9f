// Stand-in: the OData $filter expressions of the Dynamics 365 Web API stand-in (DynamicsWebApi).
package stubs.servers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a $filter into a test of one row (a map; "a/b" reads a nested map): comparisons eq, ne,
 * gt, ge, lt, le; and, or, not and parentheses; contains, startswith and endswith. Literals are
 * 'text' (a quote written twice), numbers, true, false, null, GUIDs and dates, and @aliases given
 * in the query. Text compares without regard to case, as the Dataverse database does.
 */
final class ODataFilter {

  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(?:(?<text>'(?:[^']|'')*')"
          + "|(?<guid>[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(?![\\w-])"
          + "|(?<date>\\d{4}-\\d{2}-\\d{2}(?:T[0-9:.]+(?:Z|[+-]\\d{2}:\\d{2})?)?)(?![\\w-])"
          + "|(?<number>-?\\d+(?:\\.\\d+)?)(?![\\w-])"
          + "|(?<alias>@\\w+)"
          + "|(?<name>[A-Za-z_][\\w./]*)"
          + "|(?<symbol>[(),]))");

  private final List<String> tokens = new ArrayList<>();
  private final List<Object> literals = new ArrayList<>();
  private final Predicate<String> isProperty;
  private final String typeName;
  private int position;

  private ODataFilter(final Predicate<String> isProperty, final String typeName) {
    this.isProperty = isProperty;
    this.typeName = typeName;
  }

  /**
   * @param filter the $filter text
   * @param isProperty whether a name is a property of the rows
   * @param typeName the rows' type, for the message of an unknown property
   * @param aliases the query's parameters, where @aliases are looked up
   * @return the test
   * @throws IllegalArgumentException with the server's message when the filter is not valid
   */
  static Predicate<Map<String, Object>> parse(final String filter, final Predicate<String> isProperty,
                                              final String typeName, final Map<String, String> aliases) {
    final ODataFilter parser = new ODataFilter(isProperty, typeName);
    parser.tokenize(filter, aliases);
    final Predicate<Map<String, Object>> test = parser.or();
    if (parser.position < parser.tokens.size()) {
      throw syntax(filter);
    }
    return test;
  }

  /**
   * @return the value at a path such as "DisplayName/UserLocalizedLabel/Label", or null
   */
  @SuppressWarnings("unchecked")
  static Object valueAt(final Map<String, Object> row, final String path) {
    Object value = row;
    for (final String part : path.split("/")) {
      value = value instanceof Map ? ((Map<String, Object>) value).get(part) : null;
    }
    return value;
  }

  private void tokenize(final String filter, final Map<String, String> aliases) {
    final Matcher matcher = TOKEN.matcher(filter);
    int at = 0;
    while (at < filter.length() && !filter.substring(at).isBlank()) {
      if (!matcher.find(at) || matcher.start() != at) {
        throw syntax(filter);
      }
      at = matcher.end();
      if (matcher.group("alias") != null) {
        final String alias = aliases.get(matcher.group("alias"));
        if (alias == null) {
          throw new IllegalArgumentException("The parameter alias '" + matcher.group("alias") + "' has no value.");
        }
        final Matcher value = TOKEN.matcher(alias.trim());
        if (!value.matches() || value.group("name") != null && !isKeywordLiteral(value.group("name"))
            || value.group("symbol") != null) {
          throw syntax(alias);
        }
        add(value);
      } else {
        add(matcher);
      }
    }
  }

  private void add(final Matcher matcher) {
    if (matcher.group("text") != null) {
      final String quoted = matcher.group("text");
      addLiteral(quoted.substring(1, quoted.length() - 1).replace("''", "'"));
    } else if (matcher.group("guid") != null) {
      addLiteral(matcher.group("guid"));
    } else if (matcher.group("date") != null) {
      addLiteral(matcher.group("date"));
    } else if (matcher.group("number") != null) {
      addLiteral(new BigDecimal(matcher.group("number")));
    } else {
      final String word = matcher.group("name") != null ? matcher.group("name") : matcher.group("symbol");
      tokens.add(word);
      literals.add(null);
    }
  }

  private void addLiteral(final Object value) {
    tokens.add("'");
    literals.add(value);
  }

  private static boolean isKeywordLiteral(final String word) {
    return "true".equals(word) || "false".equals(word) || "null".equals(word);
  }

  private Predicate<Map<String, Object>> or() {
    Predicate<Map<String, Object>> test = and();
    while (accept("or")) {
      test = test.or(and());
    }
    return test;
  }

  private Predicate<Map<String, Object>> and() {
    Predicate<Map<String, Object>> test = unary();
    while (accept("and")) {
      test = test.and(unary());
    }
    return test;
  }

  private Predicate<Map<String, Object>> unary() {
    if (accept("not")) {
      return unary().negate();
    }
    if (accept("(")) {
      final Predicate<Map<String, Object>> test = or();
      expect(")");
      return test;
    }
    final String word = peek();
    if ("contains".equals(word) || "startswith".equals(word) || "endswith".equals(word)) {
      position++;
      expect("(");
      final Function<Map<String, Object>, Object> text = operand();
      expect(",");
      final Function<Map<String, Object>, Object> part = operand();
      expect(")");
      return row -> {
        final Object value = text.apply(row);
        final Object wanted = part.apply(row);
        if (value == null || wanted == null) {
          return false;
        }
        final String lower = String.valueOf(value).toLowerCase(Locale.ROOT);
        final String lowerWanted = String.valueOf(wanted).toLowerCase(Locale.ROOT);
        return "contains".equals(word) ? lower.contains(lowerWanted)
            : "startswith".equals(word) ? lower.startsWith(lowerWanted) : lower.endsWith(lowerWanted);
      };
    }
    final Function<Map<String, Object>, Object> left = operand();
    final String operator = next();
    final Function<Map<String, Object>, Object> right = operand();
    switch (operator) {
      case "eq":
        return row -> compare(left.apply(row), right.apply(row)) == 0;
      case "ne":
        return row -> compare(left.apply(row), right.apply(row)) != 0;
      case "gt":
        return row -> ordered(left.apply(row), right.apply(row)) && compare(left.apply(row), right.apply(row)) > 0;
      case "ge":
        return row -> ordered(left.apply(row), right.apply(row)) && compare(left.apply(row), right.apply(row)) >= 0;
      case "lt":
        return row -> ordered(left.apply(row), right.apply(row)) && compare(left.apply(row), right.apply(row)) < 0;
      case "le":
        return row -> ordered(left.apply(row), right.apply(row)) && compare(left.apply(row), right.apply(row)) <= 0;
      default:
        throw new IllegalArgumentException("Syntax error: '" + operator + "' is not a comparison operator.");
    }
  }

  private Function<Map<String, Object>, Object> operand() {
    final int at = position;
    final String word = next();
    if ("'".equals(word)) {
      final Object literal = literals.get(at);
      return row -> literal;
    }
    if ("true".equals(word) || "false".equals(word)) {
      final Boolean literal = Boolean.valueOf(word);
      return row -> literal;
    }
    if ("null".equals(word)) {
      return row -> null;
    }
    // A name that is not a property is refused with the unknown-property message, and that
    // includes the query functions of the Microsoft.Dynamics.CRM namespace and the any and all
    // lambda operators, which the Dataverse Web API accepts in a $filter.
    if (!Character.isLetter(word.charAt(0)) && word.charAt(0) != '_' || !isProperty.test(word)) {
      throw new IllegalArgumentException("Could not find a property named '" + word + "' on type '" + typeName + "'.");
    }
    return row -> valueAt(row, word);
  }

  /**
   * @return whether the values can be ordered: two numbers, or two texts (dates are texts)
   */
  private static boolean ordered(final Object left, final Object right) {
    // Dates and date-times are plain text in this stub, so they order by their characters. The Web
    // API compares them as points in time, so two values written with different offsets or
    // precision can order differently here.
    return left instanceof Number && right instanceof Number || left instanceof String && right instanceof String;
  }

  /**
   * @return 0 for equal values; values of different kinds are unequal
   */
  private static int compare(final Object left, final Object right) {
    if (left == null || right == null) {
      return left == right ? 0 : 1;
    }
    if (left instanceof Number && right instanceof Number) {
      return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
    }
    if (left instanceof Boolean && right instanceof Boolean) {
      return left.equals(right) ? 0 : 1;
    }
    if (left instanceof String && right instanceof String) {
      return ((String) left).compareToIgnoreCase((String) right);
    }
    // Values of different kinds, such as a text property against a number literal, simply compare
    // unequal in this stub. The OData parser behind the Web API rejects such a comparison with an
    // incompatible-types error instead.
    return 1;
  }

  private String peek() {
    return position < tokens.size() ? tokens.get(position) : null;
  }

  private String next() {
    if (position >= tokens.size()) {
      throw new IllegalArgumentException("Syntax error: the filter ends too early.");
    }
    return tokens.get(position++);
  }

  private boolean accept(final String word) {
    if (word.equals(peek()) && literals.get(position) == null) {
      position++;
      return true;
    }
    return false;
  }

  private void expect(final String word) {
    if (!accept(word)) {
      throw new IllegalArgumentException("Syntax error: '" + word + "' expected at position " + position + ".");
    }
  }

  private static IllegalArgumentException syntax(final String filter) {
    return new IllegalArgumentException("Syntax error in '" + filter + "'.");
  }
}
