// Stand-in for the launcher of the Eclipse Java language server (jdtls), which no registry here
// serves. JavaLspApi starts `java ... -jar <launcher jar> -configuration <dir> -data <workspace>`;
// this jar is copied to that launcher path and speaks LSP over stdin/stdout through lsp4j.
package standin.jdtls;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

public final class Main {

    public static void main(String[] args) throws Exception {
        // The -data directory is the workspace: definitions and renames look at its .java files.
        Path data = Paths.get("").toAbsolutePath();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-data")) data = Paths.get(args[i + 1]).toAbsolutePath();
        }
        // Stdout carries the protocol, so anything else printed goes to stderr.
        InputStream in = System.in;
        PrintStream out = System.out;
        System.setOut(System.err);

        JavaTextServer server = new JavaTextServer(data);
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, in, out);
        launcher.startListening().get();
        System.exit(0);
    }
}
