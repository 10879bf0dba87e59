package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the tests share: a temporary folder, a fresh H2 database in memory, and the output of a main.
 */
public abstract class TestSupport {
    /**
     * The counter and nanoTime together give each test a new in-memory database with no tables
     * from an earlier one.
     */
    static int databases = 0;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static SqlAdapter database() {
        return SqlAdapter.getDatabase("H2 sa/null@jdbc:h2:mem:test" + (++databases) + System.nanoTime());
    }

    public interface Block {
        void run() throws Exception;
    }

    /** What the block prints on System.out. */
    public static String out(Block block) throws Exception {
        // System.out is put back in finally, so a block that throws does not leave later output
        // captured.
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            block.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString();
    }

    /** Calls CLASS.main(args) and gives what it prints. */
    public static String main(String cls, String... args) throws Exception {
        // The cast passes args as main's one argument, so invoke does not spread it as its own
        // varargs.
        return out(() -> Class.forName(cls).getMethod("main", String[].class).invoke(null, (Object) args));
    }

    public File file(String path, String text) throws Exception {
        return file(tmp.getRoot(), path, text);
    }

    /** Writes the text to DIR/PATH, making the folders it needs. */
    public static File file(File dir, String path, String text) {
        File f = new File(dir, path);
        // getParentFile is never null here, because the path is always resolved under dir.
        f.getParentFile().mkdirs();
        Files.writeFile(f.getPath(), text);
        return f;
    }
}
