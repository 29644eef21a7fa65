// Stand-in for the Eclipse Java language server (jdtls), which no registry here serves: the
// requests JavaLspApi sends (initialize, didOpen, definition, completion, rename, codeAction,
// rangeFormatting, shutdown, exit), answered from the text of the Java files through the plain
// scanning rules of JavaSource.
package standin.jdtls;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.CodeActionOptions;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;
import standin.jdtls.JavaSource.Decl;
import standin.jdtls.JavaSource.Kind;

/** A language server for Java answering from the text of the files it is given. */
final class JavaTextServer implements LanguageServer, TextDocumentService, WorkspaceService {

    /** The command under which extract actions carry their edit, as {"changes": {uri: [edits]}}. */
    static final String APPLY_WORKSPACE_EDIT = "java.apply.workspaceEdit";

    private final Path root;
    /** Texts of the open documents by URI; other files are read from disk. */
    private final Map<String, String> documents = new ConcurrentHashMap<>();

    JavaTextServer(Path root) {
        this.root = root;
    }

    // ---- lifecycle ----

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        // This stub advertises only full-text sync, definition, completion triggered by ".",
        // rename, extract code actions and range formatting. jdtls advertises many more providers,
        // such as hover, references and whole-document formatting.
        ServerCapabilities capabilities = new ServerCapabilities();
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
        capabilities.setDefinitionProvider(true);
        capabilities.setCompletionProvider(new CompletionOptions(false, List.of(".")));
        capabilities.setRenameProvider(true);
        CodeActionOptions codeActions = new CodeActionOptions(List.of(CodeActionKind.RefactorExtract));
        capabilities.setCodeActionProvider(codeActions);
        capabilities.setDocumentRangeFormattingProvider(true);
        return CompletableFuture.completedFuture(new InitializeResult(capabilities, new ServerInfo("java-text-standin", "1.0")));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        System.exit(0);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this;
    }

    // ---- documents ----

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        documents.put(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    // LspClient sends didOpen with the whole text before each request, never didChange or didClose.
    @Override
    public void didChange(DidChangeTextDocumentParams params) {
    }

    /**
     * Close, save, configuration and watched-file notifications are ignored in this stub, so a
     * document keeps the text its last didOpen gave it. jdtls acts on these notifications, for
     * example updating its project model when watched files change.
     */
    @Override
    public void didClose(DidCloseTextDocumentParams params) {
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
    }

    private JavaSource source(String uri) {
        String text = documents.get(uri);
        if (text == null) {
            try {
                text = Files.readString(Paths.get(URI.create(uri)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new JavaSource(text);
    }

    /** URIs of the .java files under the workspace, leaving out hidden directories. */
    private List<String> workspaceFiles() {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(f -> f.toString().endsWith(".java") && Files.isRegularFile(f))
                .filter(f -> { for (Path part : root.relativize(f)) if (part.toString().startsWith(".")) return false; return true; })
                .sorted()
                .map(f -> f.toUri().toString())
                .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean sameFile(String a, String b) {
        return Paths.get(URI.create(a)).normalize().equals(Paths.get(URI.create(b)).normalize());
    }

    private static Range range(JavaSource src, int start, int end) {
        return new Range(src.position(start), src.position(end));
    }

    private static ResponseErrorException error(String message) {
        return new ResponseErrorException(new ResponseError(ResponseErrorCode.InvalidParams, message, null));
    }

    // ---- definition ----

    private record Found(String uri, JavaSource src, Decl decl) {
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
        String uri = params.getTextDocument().getUri();
        JavaSource src = source(uri);
        int[] word = src.wordAt(src.offset(params.getPosition()));
        List<Location> locations = new ArrayList<>();
        if (word != null) {
            // This stub finds the declaration by scanning text for the name and a guessed kind, so
            // a same-named member of an unrelated type can be returned. jdtls resolves the symbol
            // the compiler binds the name to.
            Found found = declarationOf(uri, src, word[0], word[1]);
            if (found != null) {
                locations.add(new Location(found.uri(), range(found.src(), found.decl().nameStart(), found.decl().nameEnd())));
            }
        }
        return CompletableFuture.completedFuture(Either.forLeft(locations));
    }

    /**
     * The declaration the identifier at start..end names: a call names a method, a name after
     * `new` a type, another name a variable seen there or a type. The open file is searched first,
     * then the other .java files of the workspace (their types, methods and fields).
     */
    private Found declarationOf(String uri, JavaSource src, int start, int end) {
        String name = src.code.substring(start, end);
        String before = src.code.substring(0, start).stripTrailing();
        boolean afterNew = before.matches("(?s).*(?<![\\w$])new");
        boolean member = src.previousCodeChar(start) == '.';
        List<Kind> kinds = afterNew ? List.of(Kind.TYPE)
            : src.nextCodeChar(end) == '(' ? List.of(Kind.METHOD)
            : Character.isUpperCase(name.charAt(0)) ? List.of(Kind.TYPE, Kind.VARIABLE)
            : List.of(Kind.VARIABLE, Kind.TYPE);
        for (Kind kind : kinds) {
            Decl decl = kind == Kind.VARIABLE && !member ? src.visibleVariable(name, start) : first(src, kind, name);
            if (decl != null) return new Found(uri, src, decl);
        }
        for (String other : workspaceFiles()) {
            if (sameFile(other, uri)) continue;
            JavaSource otherSrc = source(other);
            for (Kind kind : kinds) {
                Decl decl = first(otherSrc, kind, name);
                if (decl != null) return new Found(other, otherSrc, decl);
            }
        }
        return null;
    }

    /** The first declaration of that kind and name; for variables only fields count. */
    private static Decl first(JavaSource src, Kind kind, String name) {
        for (Decl d : src.declarations(kind, name)) {
            if (kind != Kind.VARIABLE || !isLocal(src, d)) return d;
        }
        return null;
    }

    /** Whether a variable is a local or a parameter rather than a field. */
    private static boolean isLocal(JavaSource src, Decl d) {
        return src.enclosingMethod(d.nameStart()) != null || src.parenDepth(d.nameStart()) > 0;
    }

    // ---- completion ----

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        JavaSource src = source(params.getTextDocument().getUri());
        int at = src.offset(params.getPosition());
        int s = at;
        while (s > 0 && JavaSource.isWordChar(src.code.charAt(s - 1))) s--;
        String prefix = src.code.substring(s, at);
        Map<String, CompletionItem> items = new LinkedHashMap<>();
        // This stub offers only methods declared in this file whose names start with the typed
        // prefix, whatever the receiver before the dot. jdtls proposes members of the receiver's
        // type, including inherited and library ones, as well as keywords, types and locals.
        for (Decl method : src.declarations(Kind.METHOD, null)) {
            if (!method.name().startsWith(prefix)) continue;
            String label = method.name() + "(" + method.params() + ")";
            CompletionItem item = new CompletionItem(label);
            item.setKind(CompletionItemKind.Method);
            item.setDetail(method.type());
            item.setInsertText(method.name());
            items.putIfAbsent(label, item);
        }
        return CompletableFuture.completedFuture(Either.forRight(new CompletionList(false, new ArrayList<>(items.values()))));
    }

    // ---- rename ----

    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams params) {
        String uri = params.getTextDocument().getUri();
        JavaSource src = source(uri);
        int[] word = src.wordAt(src.offset(params.getPosition()));
        if (word == null) throw error("No identifier at the position");
        String name = src.code.substring(word[0], word[1]);
        Found decl = declarationOf(uri, src, word[0], word[1]);

        // A local stays in its file; a type, method or field is renamed in every workspace file.
        Map<String, JavaSource> files = new LinkedHashMap<>();
        files.put(uri, src);
        if (decl != null) {
            if (!sameFile(decl.uri(), uri)) files.put(decl.uri(), decl.src());
            if (decl.decl().kind() != Kind.VARIABLE || !isLocal(decl.src(), decl.decl())) {
                for (String other : workspaceFiles()) {
                    if (files.keySet().stream().noneMatch(f -> sameFile(f, other))) files.put(other, source(other));
                }
            }
        }
        Map<String, List<TextEdit>> changes = new LinkedHashMap<>();
        files.forEach((fileUri, fileSrc) -> {
            List<TextEdit> edits = new ArrayList<>();
            // This stub edits every place that occurrences reports for the bare name, without
            // checking that it refers to the found declaration. jdtls edits only the references
            // bound to that declaration.
            for (int at : fileSrc.occurrences(name)) {
                edits.add(new TextEdit(range(fileSrc, at, at + name.length()), params.getNewName()));
            }
            if (!edits.isEmpty()) changes.put(fileUri, edits);
        });
        return CompletableFuture.completedFuture(new WorkspaceEdit(changes));
    }

    // ---- code actions ----

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        String uri = params.getTextDocument().getUri();
        JavaSource src = source(uri);
        int s = src.offset(params.getRange().getStart()), e = src.offset(params.getRange().getEnd());
        while (s < e && Character.isWhitespace(src.text.charAt(s))) s++;
        while (e > s && Character.isWhitespace(src.text.charAt(e - 1))) e--;
        List<Either<Command, CodeAction>> actions = new ArrayList<>();
        Decl method = src.enclosingMethod(s);
        // This stub offers only extract-to-variable and extract-to-method, and only for a
        // selection inside one method body. jdtls offers many more quick fixes and refactorings,
        // such as extracting a constant or a field.
        if (s == e || method == null || method.bodyClose() < e || !balanced(src, s, e)) {
            return CompletableFuture.completedFuture(actions);
        }
        String selected = src.code.substring(s, e);
        boolean expression = !selected.matches("(?s).*[;{}].*") && !selected.matches("(?s)(return|throw)\\b.*");
        boolean statements = selected.endsWith(";") || selected.endsWith("}");
        statements = statements && "{;}".indexOf(src.previousCodeChar(s)) >= 0;
        if (expression) actions.add(Either.forRight(extractVariable(uri, src, s, e)));
        if (expression || statements) actions.add(Either.forRight(extractMethod(uri, src, method, s, e, expression)));
        return CompletableFuture.completedFuture(actions);
    }

    /** Whether every bracket inside s..e is closed inside it too. */
    private static boolean balanced(JavaSource src, int s, int e) {
        for (int i = s; i < e; i++) {
            if ("{}()[]".indexOf(src.code.charAt(i)) >= 0 && (src.partnerOf(i) < s || src.partnerOf(i) >= e)) return false;
        }
        return true;
    }

    private static CodeAction action(String title, String kind, String uri, List<TextEdit> edits) {
        CodeAction action = new CodeAction(title);
        action.setKind(kind);
        action.setCommand(new Command(title, APPLY_WORKSPACE_EDIT, List.of(new WorkspaceEdit(Map.of(uri, edits)))));
        return action;
    }

    private static String lineBreak(JavaSource src) {
        return src.text.contains("\r\n") ? "\r\n" : "\n";
    }

    /** The selected expression becomes a local declared right before its statement. */
    private CodeAction extractVariable(String uri, JavaSource src, int s, int e) {
        String type = src.typeOf(s, e);
        String name = unique(src, suggestName(src, s, e));
        int statement = statementStart(src, s);
        String declaration = (type == null ? "var" : type) + " " + name + " = " + src.text.substring(s, e) + ";"
            + lineBreak(src) + src.indentOf(src.lineOf(statement));
        // The replacement is listed first: edits at one position are applied in the order given.
        List<TextEdit> edits = List.of(
            new TextEdit(range(src, s, e), name),
            new TextEdit(range(src, statement, statement), declaration));
        return action("Extract to local variable", CodeActionKind.RefactorExtract + ".variable", uri, edits);
    }

    private static final Pattern WORD = Pattern.compile("(?<![\\w$.])[A-Za-z_$][\\w$]*(?![\\w$])");

    /**
     * The selection becomes a private method placed after the enclosing one: the locals it reads
     * become parameters, a local it declares and the rest of the method reads becomes the result.
     */
    private CodeAction extractMethod(String uri, JavaSource src, Decl method, int s, int e, boolean expression) {
        String nl = lineBreak(src);
        int header = src.lineOf(method.start());
        String memberIndent = src.indentOf(header);
        String unit = "    ";
        int firstBodyLine = src.lineOf(method.bodyOpen()) + 1;
        if (firstBodyLine < src.lineCount()) {
            String bodyIndent = src.indentOf(firstBodyLine);
            if (bodyIndent.length() > memberIndent.length() && bodyIndent.startsWith(memberIndent)) {
                unit = bodyIndent.substring(memberIndent.length());
            }
        }
        boolean isStatic = src.code.substring(src.lineStart(header), method.nameStart()).matches("(?s).*\\bstatic\\b.*");
        String name = unique(src, "extracted");

        Map<String, String> params = new LinkedHashMap<>();
        Matcher words = WORD.matcher(src.code).region(s, e);
        while (words.find()) {
            Decl v = src.visibleVariable(words.group(), words.start());
            if (v != null && v.nameStart() >= method.start() && v.nameStart() < s) params.putIfAbsent(v.name(), v.type());
        }
        String args = String.join(", ", params.keySet());
        List<String> paramDecls = new ArrayList<>();
        params.forEach((n, t) -> paramDecls.add(t + " " + n));

        String returnType, call;
        StringBuilder body = new StringBuilder();
        if (expression) {
            String type = src.typeOf(s, e);
            returnType = type == null ? "Object" : type;
            body.append(memberIndent).append(unit).append("return ").append(src.text, s, e).append(";").append(nl);
            call = name + "(" + args + ")";
        } else {
            String firstIndent = src.indentOf(src.lineOf(s));
            for (String line : (firstIndent + src.text.substring(s, e)).split("\r?\n", -1)) body.append(line).append(nl);
            Decl result = null;
            for (Decl d : src.declarations(Kind.VARIABLE, null)) {
                if (d.nameStart() < s || d.nameStart() >= e) continue;
                boolean readAfter = src.occurrences(d.name()).stream().anyMatch(at -> at >= e && at < method.bodyClose());
                if (readAfter) {
                    result = d;
                    break;
                }
            }
            if (result != null) {
                body.append(firstIndent).append("return ").append(result.name()).append(";").append(nl);
                returnType = result.type();
                call = result.type() + " " + result.name() + " = " + name + "(" + args + ");";
            } else {
                returnType = "void";
                call = name + "(" + args + ");";
            }
        }
        String newMethod = nl + nl + memberIndent + "private " + (isStatic ? "static " : "") + returnType + " " + name
            + "(" + String.join(", ", paramDecls) + ") {" + nl + body + memberIndent + "}";
        int after = method.bodyClose() + 1;
        List<TextEdit> edits = List.of(
            new TextEdit(range(src, s, e), call),
            new TextEdit(range(src, after, after), newMethod));
        return action("Extract to method", CodeActionKind.RefactorExtract + ".function", uri, edits);
    }

    /** Where the statement holding the offset starts (a for header's parts are not statements). */
    private static int statementStart(JavaSource src, int offset) {
        int block = src.enclosingOpen(offset, '{');
        int depth = src.parenDepth(block + 1);
        int i = offset - 1;
        while (i > block) {
            char c = src.code.charAt(i);
            if (c == '}' || (c == ';' && src.parenDepth(i) == depth)) break;
            i--;
        }
        i++;
        while (i < offset && Character.isWhitespace(src.code.charAt(i))) i++;
        return i;
    }

    /** A name for an extracted value: the called method (without get/is) or the created type. */
    private static String suggestName(JavaSource src, int s, int e) {
        String code = src.code.substring(s, e).trim();
        Matcher created = Pattern.compile("new\\s+(?:[\\w$]+\\s*\\.\\s*)*([A-Za-z_$][\\w$]*)[\\s\\S]*").matcher(code);
        if (created.matches()) return lowerFirst(created.group(1));
        int end = e;
        while (end > s && Character.isWhitespace(src.code.charAt(end - 1))) end--;
        if (end > s && src.code.charAt(end - 1) == ')' && src.partnerOf(end - 1) > s) {
            int[] called = src.wordAt(src.partnerOf(end - 1));
            if (called != null) {
                String n = src.code.substring(called[0], called[1]);
                Matcher accessor = Pattern.compile("(?:get|is)([A-Z][\\w$]*)").matcher(n);
                return accessor.matches() ? lowerFirst(accessor.group(1)) : n;
            }
        }
        return "extracted";
    }

    private static String lowerFirst(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** The name, numbered if the file already uses it. */
    private static String unique(JavaSource src, String base) {
        String name = base;
        for (int n = 2; !src.occurrences(name).isEmpty(); n++) name = base + n;
        return name;
    }

    // ---- formatting ----

    @Override
    public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams params) {
        JavaSource src = source(params.getTextDocument().getUri());
        Range r = params.getRange();
        // This stub changes only leading indentation, always fills it with spaces and ignores the
        // insertSpaces option. jdtls runs the Eclipse formatter over the range, which also
        // rewrites spacing and line breaks inside lines.
        int first = r.getStart().getLine();
        // LspClient's range ends at character 0 of the line after the last one to format.
        int last = r.getEnd().getLine() - 1;
        last = Math.min(last, src.lineCount() - 1);
        List<TextEdit> edits = new ArrayList<>();
        for (int line = first; line <= last; line++) {
            String indent = src.indentOf(line);
            String expected = expectedIndent(src, line, params.getOptions());
            if (expected != null && !expected.equals(indent)) {
                edits.add(new TextEdit(range(src, src.lineStart(line), src.lineStart(line) + indent.length()), expected));
            }
        }
        return CompletableFuture.completedFuture(edits);
    }

    /**
     * The indentation a line gets: one unit per open brace, two more when it continues an
     * unfinished statement, one more for the body of a brace-less if/for/while/else. Null for
     * blank lines and lines inside comments or text blocks.
     */
    private static String expectedIndent(JavaSource src, int line, FormattingOptions options) {
        int start = src.lineStart(line), p = start + src.indentOf(line).length();
        if (p >= src.lineEnd(line)) return null;
        boolean commentStart = src.text.startsWith("//", p) || src.text.startsWith("/*", p);
        if (Character.isWhitespace(src.code.charAt(p)) && !commentStart) return null;
        char c = src.code.charAt(p);
        int units = src.braceDepth(start) - (c == '}' ? 1 : 0);
        if (c != '{' && c != '}' && !commentStart) {
            char previous = src.previousCodeChar(start);
            int prevLine = previous == 0 ? -1 : src.lineOf(lastCodeOffset(src, start));
            String prevText = prevLine < 0 ? "" : src.code.substring(src.lineStart(prevLine), src.lineEnd(prevLine)).trim();
            if (src.parenDepth(start) > 0) {
                units += 2;
            } else if (previous != 0 && ";{}:,".indexOf(previous) < 0 && !prevText.startsWith("@")) {
                units += prevText.matches("(\\}\\s*)?(if|for|while|else)\\b.*") ? 1 : 2;
            }
        }
        // LspClient always asks for spaces (tab size 4).
        return " ".repeat(options.getTabSize() * Math.max(units, 0));
    }

    private static int lastCodeOffset(JavaSource src, int offset) {
        int i = offset - 1;
        while (i > 0 && Character.isWhitespace(src.code.charAt(i))) i--;
        return i;
    }
}
