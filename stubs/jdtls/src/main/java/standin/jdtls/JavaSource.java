// Stand-in for the Java model of the Eclipse Java language server (jdtls), which no registry here
// serves. It is not a compiler: it scans the text of one Java file with plain rules (comments and
// literals blanked out, braces matched, declarations found by pattern) and answers from that.
package standin.jdtls;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.lsp4j.Position;

/** The text of one Java file with what the scanning rules find in it. */
final class JavaSource {

    enum Kind { TYPE, METHOD, VARIABLE }

    /**
     * A declaration: its kind, name, where the name starts, its declared type (return type for a
     * method), its parameter text (methods only) and, for a method with a body, its braces.
     */
    record Decl(Kind kind, String name, int nameStart, String type, String params, int start, int bodyOpen, int bodyClose) {
        int nameEnd() {
            return nameStart + name.length();
        }
    }

    private static final String TYPE =
        "[A-Za-z_$][\\w$]*(?:\\s*\\.\\s*[A-Za-z_$][\\w$]*)*(?:\\s*<[^;(){}=]*?>)?(?:\\s*\\[\\s*])*";
    private static final Pattern TYPE_DECL =
        Pattern.compile("(?<![\\w$.])(?:class|interface|enum|record)\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern METHOD_DECL = Pattern.compile(
        "(?<![\\w$.])(" + TYPE + ")\\s+([A-Za-z_$][\\w$]*)\\s*\\(([^()]*)\\)\\s*(?:throws\\s+[\\w$.,\\s]+?)?\\s*([{;])");
    private static final Pattern VARIABLE_DECL =
        Pattern.compile("(?<![\\w$.])(" + TYPE + ")\\s+([A-Za-z_$][\\w$]*)\\s*(?=[=;,:)])");

    /** Words that can stand where a type or a name stands in the patterns but are neither. */
    private static final Set<String> NOT_TYPES = Set.of(
        "return", "new", "throw", "else", "case", "do", "yield", "package", "import", "assert", "goto",
        "public", "protected", "private", "static", "final", "abstract", "synchronized", "native",
        "default", "transient", "volatile", "strictfp", "sealed", "instanceof", "extends", "implements",
        "throws", "class", "interface", "enum", "record");
    private static final Set<String> NOT_NAMES = Set.of(
        "if", "for", "while", "switch", "catch", "synchronized", "return", "new", "throw", "try",
        "else", "do", "case", "instanceof", "this", "super", "extends", "implements", "throws");

    final String text;
    /** The text with comments and the insides of string and char literals turned into spaces. */
    final String code;
    private final List<Integer> lineStarts = new ArrayList<>();
    /** For each bracket of the code, the offset of its partner, or -1. */
    private final int[] partner;
    private List<Decl> decls;

    JavaSource(String text) {
        this.text = text;
        this.code = blankCommentsAndLiterals(text);
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') lineStarts.add(i + 1);
        }
        partner = new int[text.length()];
        java.util.Arrays.fill(partner, -1);
        Deque<Integer> open = new ArrayDeque<>();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '{' || c == '(' || c == '[') {
                open.push(i);
            } else if ((c == '}' || c == ')' || c == ']') && !open.isEmpty()) {
                int o = open.pop();
                partner[o] = i;
                partner[i] = o;
            }
        }
    }

    private static String blankCommentsAndLiterals(String s) {
        StringBuilder b = new StringBuilder(s);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                while (i < s.length() && s.charAt(i) != '\n') b.setCharAt(i++, ' ');
            } else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                end = end < 0 ? s.length() : end + 2;
                for (; i < end; i++) if (s.charAt(i) != '\n') b.setCharAt(i, ' ');
            } else if (s.startsWith("\"\"\"", i)) {
                int end = s.indexOf("\"\"\"", i + 3);
                end = end < 0 ? s.length() : end;
                for (i += 3; i < end; i++) if (s.charAt(i) != '\n') b.setCharAt(i, ' ');
                i += 3;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < s.length() && s.charAt(i) != c && s.charAt(i) != '\n') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) b.setCharAt(i++, ' ');
                    b.setCharAt(i++, ' ');
                }
                i++;
            } else {
                i++;
            }
        }
        return b.toString();
    }

    // ---- positions ----

    int offset(Position p) {
        int line = Math.min(Math.max(p.getLine(), 0), lineStarts.size() - 1);
        int start = lineStarts.get(line);
        return Math.min(start + Math.max(p.getCharacter(), 0), lineEnd(line));
    }

    Position position(int offset) {
        int line = lineOf(offset);
        return new Position(line, offset - lineStarts.get(line));
    }

    int lineOf(int offset) {
        int lo = 0, hi = lineStarts.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (lineStarts.get(mid) <= offset) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    int lineCount() {
        return lineStarts.size();
    }

    int lineStart(int line) {
        return lineStarts.get(line);
    }

    /** Offset of the end of the line, before its line break. */
    int lineEnd(int line) {
        int end = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
        return end > lineStarts.get(line) && text.charAt(end - 1) == '\r' ? end - 1 : end;
    }

    /** The spaces and tabs the line starts with. */
    String indentOf(int line) {
        int s = lineStart(line), e = s;
        while (e < lineEnd(line) && (text.charAt(e) == ' ' || text.charAt(e) == '\t')) e++;
        return text.substring(s, e);
    }

    // ---- words ----

    static boolean isWordChar(char c) {
        return Character.isJavaIdentifierPart(c) && c != '\u0000';
    }

    /** The identifier of the code touching the offset, as {start, end}, or null. */
    int[] wordAt(int offset) {
        int s = offset, e = offset;
        while (s > 0 && isWordChar(code.charAt(s - 1))) s--;
        while (e < code.length() && isWordChar(code.charAt(e))) e++;
        if (s == e || !Character.isJavaIdentifierStart(code.charAt(s))) return null;
        return new int[] {s, e};
    }

    /** Whole-word occurrences of the name in the code (not in comments or literals). */
    List<Integer> occurrences(String name) {
        List<Integer> found = new ArrayList<>();
        Matcher m = Pattern.compile("(?<![\\w$])" + Pattern.quote(name) + "(?![\\w$])").matcher(code);
        while (m.find()) found.add(m.start());
        return found;
    }

    /** The first character of the code after the offset that is not white space, or 0. */
    char nextCodeChar(int offset) {
        for (int i = offset; i < code.length(); i++) {
            if (!Character.isWhitespace(code.charAt(i))) return code.charAt(i);
        }
        return 0;
    }

    /** The last character of the code before the offset that is not white space, or 0. */
    char previousCodeChar(int offset) {
        for (int i = offset - 1; i >= 0; i--) {
            if (!Character.isWhitespace(code.charAt(i))) return code.charAt(i);
        }
        return 0;
    }

    // ---- blocks ----

    /** Number of braces open at the offset. */
    int braceDepth(int offset) {
        return unmatched(offset, '{');
    }

    /** Number of parentheses open at the offset. */
    int parenDepth(int offset) {
        return unmatched(offset, '(');
    }

    private int unmatched(int offset, char open) {
        int depth = 0;
        for (int i = 0; i < offset && i < code.length(); i++) {
            if (code.charAt(i) == open && (partner[i] < 0 || partner[i] >= offset)) depth++;
        }
        return depth;
    }

    /** Offset of the innermost bracket of the given kind open at the offset, or -1. */
    int enclosingOpen(int offset, char open) {
        for (int i = offset - 1; i >= 0; i--) {
            if (code.charAt(i) == open && (partner[i] < 0 || partner[i] >= offset)) return i;
        }
        return -1;
    }

    int partnerOf(int offset) {
        return partner[offset];
    }

    /**
     * The stretch of code a variable declared at the offset is seen in: the block it is declared
     * in, or for a parameter (declared inside parentheses) the block right after those parentheses.
     */
    int[] scopeOf(int nameStart) {
        int paren = enclosingOpen(nameStart, '(');
        int brace = enclosingOpen(nameStart, '{');
        if (paren > brace && partner[paren] > 0) {
            int after = partner[paren] + 1;
            while (after < code.length() && Character.isWhitespace(code.charAt(after))) after++;
            // A method's throws clause may stand between the parentheses and the body.
            if (code.startsWith("throws", after)) after = code.indexOf('{', after);
            if (after >= 0 && after < code.length() && code.charAt(after) == '{' && partner[after] > 0) {
                return new int[] {paren, partner[after]};
            }
            return new int[] {paren, partner[paren] < 0 ? code.length() : partner[paren]};
        }
        if (brace < 0) return new int[] {0, code.length()};
        return new int[] {brace, partner[brace] < 0 ? code.length() : partner[brace]};
    }

    // ---- declarations ----

    List<Decl> declarations() {
        if (decls != null) return decls;
        List<Decl> found = new ArrayList<>();
        Matcher t = TYPE_DECL.matcher(code);
        while (t.find()) {
            found.add(new Decl(Kind.TYPE, t.group(1), t.start(1), t.group(1), null, t.start(), -1, -1));
        }
        Matcher m = METHOD_DECL.matcher(code);
        int from = 0;
        while (m.find(from)) {
            from = m.end();
            if (NOT_TYPES.contains(m.group(1)) || NOT_NAMES.contains(m.group(2))) continue;
            int open = m.group(4).equals("{") ? m.start(4) : -1;
            found.add(new Decl(Kind.METHOD, m.group(2), m.start(2), squeeze(m.group(1)), squeeze(m.group(3)),
                m.start(1), open, open < 0 ? -1 : partner[open]));
        }
        Matcher v = VARIABLE_DECL.matcher(code);
        from = 0;
        while (v.find(from)) {
            from = v.end();
            if (NOT_TYPES.contains(v.group(1)) || NOT_NAMES.contains(v.group(2))) continue;
            found.add(new Decl(Kind.VARIABLE, v.group(2), v.start(2), squeeze(v.group(1)), null, v.start(1), -1, -1));
        }
        found.sort((a, b) -> Integer.compare(a.nameStart(), b.nameStart()));
        decls = found;
        return found;
    }

    static String squeeze(String s) {
        return s.trim().replaceAll("\\s+", " ").replace("( ", "(").replace(" )", ")");
    }

    List<Decl> declarations(Kind kind, String name) {
        List<Decl> found = new ArrayList<>();
        for (Decl d : declarations()) {
            if (d.kind() == kind && (name == null || d.name().equals(name))) found.add(d);
        }
        return found;
    }

    /**
     * The variable of that name seen at the offset: the nearest one declared before it whose scope
     * holds it, else (a field declared further down) the first one whose scope holds it.
     */
    Decl visibleVariable(String name, int offset) {
        Decl before = null, after = null;
        for (Decl d : declarations(Kind.VARIABLE, name)) {
            int[] scope = scopeOf(d.nameStart());
            if (scope[0] > offset || scope[1] < offset) continue;
            if (d.nameStart() <= offset) before = d;
            else if (after == null) after = d;
        }
        return before != null ? before : after;
    }

    /** The innermost method whose body holds the offset, or null. */
    Decl enclosingMethod(int offset) {
        Decl best = null;
        for (Decl d : declarations(Kind.METHOD, null)) {
            if (d.bodyOpen() >= 0 && d.bodyOpen() < offset && d.bodyClose() >= offset
                && (best == null || d.bodyOpen() > best.bodyOpen())) best = d;
        }
        return best;
    }

    // ---- types of expressions ----

    private static final Pattern CALL = Pattern.compile("([A-Za-z_$][\\w$]*)\\s*\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern NEW = Pattern.compile("new\\s+(" + TYPE + ")\\s*\\((.*)\\)", Pattern.DOTALL);

    /**
     * The type of an expression found from its literals, operators and the declarations of the
     * file, or null when the rules cannot tell.
     */
    String typeOf(int start, int end) {
        while (start < end && Character.isWhitespace(code.charAt(start))) start++;
        while (end > start && Character.isWhitespace(code.charAt(end - 1))) end--;
        if (start >= end) return null;
        String c = code.substring(start, end), t = text.substring(start, end);
        if (c.charAt(0) == '(' && partner[start] == end - 1) return typeOf(start + 1, end - 1);
        // Operators outside brackets decide first, the weakest binding first.
        List<Integer> ops = new ArrayList<>();
        boolean comparison = false;
        for (int i = start; i < end; i++) {
            char ch = code.charAt(i);
            if ((ch == '(' || ch == '[') && partner[i] > 0) {
                i = partner[i];
                continue;
            }
            if (ch == '?' ) return null;
            if ("=!<>".indexOf(ch) >= 0 && i + 1 < end && code.charAt(i + 1) == '=') comparison = true;
            if ((ch == '<' || ch == '>') && i > start && Character.isWhitespace(code.charAt(i - 1))) comparison = true;
            if ((ch == '&' || ch == '|') && i + 1 < end && code.charAt(i + 1) == ch) comparison = true;
            if ("+-*/%".indexOf(ch) >= 0 && i > start && !"+-*/%(=<>!&|^,".contains(String.valueOf(previousCodeChar(i))))
                ops.add(i);
        }
        if (comparison || c.startsWith("!")) return "boolean";
        if (!ops.isEmpty()) {
            List<String> types = new ArrayList<>();
            int s = start;
            for (int op : ops) {
                types.add(typeOf(s, op));
                s = op + 1;
            }
            types.add(typeOf(s, end));
            if (types.contains("String") && ops.stream().allMatch(o -> code.charAt(o) == '+')) return "String";
            for (String numeric : List.of("double", "float", "long", "int")) {
                if (types.contains(numeric) && types.stream().allMatch(x -> x != null && List.of("double", "float", "long", "int", "short", "byte", "char").contains(x)))
                    return numeric;
            }
            return null;
        }
        if (t.startsWith("\"")) return "String";
        if (t.startsWith("'")) return "char";
        if (t.equals("true") || t.equals("false")) return "boolean";
        if (t.matches("\\d+|0[xX][0-9a-fA-F_]+")) return "int";
        if (t.matches("\\d+[lL]")) return "long";
        if (t.matches("\\d*\\.\\d+[dD]?|\\d+[dD]")) return "double";
        if (t.matches("\\d*\\.?\\d+[fF]")) return "float";
        Matcher n = NEW.matcher(c);
        if (n.matches() && !n.group(1).contains("<>")) return squeeze(n.group(1));
        Matcher call = CALL.matcher(c);
        if (call.matches() && partner[start + call.start(2) - 1] == end - 1) {
            for (Decl d : declarations(Kind.METHOD, call.group(1))) return d.type();
            return null;
        }
        if (c.matches("[A-Za-z_$][\\w$]*")) {
            Decl v = visibleVariable(c, start);
            return v == null ? null : v.type();
        }
        return null;
    }
}
