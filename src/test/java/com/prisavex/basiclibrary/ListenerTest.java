/*
 * Starts the Listener server in a separate JVM inside a temporary folder that holds its settings,
 * repository, layouts and project files, then drives it from a Program acting as a TCP client.
 * Tests cover plain messages, remote SQL, file transfer, layouts, redirects and the updater, and
 * all share the single server and client created in start. quit writes "quit" on the server's
 * standard input and waits for the process to end.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Listener server started as its users start it, in its own folder, and a Program as its client.
 */
public class ListenerTest extends TestSupport {
    /**
     * A class rule, so the folder outlives every test and is deleted only after quit has stopped
     * the server.
     */
    @ClassRule
    public static TemporaryFolder serverFolder = new TemporaryFolder();
    static File server;
    static Process process;
    static Program client;

    static void write(String path, String text) {
        file(server, path, text);
    }

    @BeforeClass
    public static void start() throws Exception {
        server = serverFolder.getRoot();
        int port;
        // Binds port 0 to get a free port, then closes it so the server can take it; another
        // process could claim it in between.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        write("settings.xml", "<settings port=\"" + port + "\" database=\"memory\"/>");
        // The repository describes person with a generated person_id, which keepRemoteRow later
        // expects back.
        write("repository/person.xml", "<table name=\"person\">"
                + "<column name=\"person_id\" attr=\"int auto_increment primary key\" insert=\"false\"/>"
                + "<column name=\"name\" attr=\"varchar(40)\"/></table>");
        // main pulls in buttons through include and refers to the style big; the layout test
        // expects both merged into the result.
        write("layouts/main.xml", "<Layout name=\"main\"><include file=\"buttons\"/><TextView style=\"big\"/></Layout>");
        write("layouts/buttons.xml", "<Buttons><Button text=\"ok\"/></Buttons>");
        write("layouts/big.xml", "<big size=\"20\"/>");
        write("projects/app/settings.xml", "<settings remote=\"yes\"/>");
        // A dummy class file; the updater test expects it installed under bin.
        write("projects/app/build/classes/pkg/A.class", "class A");
        write("projects/app/layouts/list.xml", "<Layout/>");
        write("projects/app/users/bob/notes.txt", "bob's notes");
        // The same java binary and class path as the tests, so the server runs the classes just
        // compiled.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.prisavex.basiclibrary.server.Listener");
        // Runs with the temporary folder as its working directory, with output and errors merged
        // into server.log there.
        builder.directory(server).redirectErrorStream(true).redirectOutput(new File(server, "server.log"));
        process = builder.start();

        client = new Program();
        client.settings = new XML("settings");
        client.settings.setValue("host", "localhost");
        client.settings.setValue("port", port);
        // Polls up to 100 times, 200 ms apart, about 20 seconds; if the server never answers,
        // start goes on and the tests fail instead.
        for (int i = 0; i < 100 && !client.checkRemoteSocket(); i++) Thread.sleep(200);
        // The in-memory database starts empty, so the table is created through the client before
        // any test writes to it.
        client.execRemoteSql("create table person (person_id int auto_increment primary key, name varchar(40))", null);
    }

    @AfterClass
    public static void quit() throws Exception {
        OutputStream console = process.getOutputStream();
        // Without this line and the flush, the server never reads its quit command and waitFor
        // blocks.
        console.write("quit\n".getBytes());
        console.flush();
        process.waitFor();
    }

    @Test(timeout = 60000)
    public void listenerAnswersItsMessages() {
        XML check = new XML("check");
        check.setValue("who", "test");
        XML response = client.sendMessage(check);
        assertEquals("Ok", response.getValue("status"));
        // A check message comes back with status Ok and the request echoed as a child.
        assertEquals("test", response.getChild("check").getValue("who"));

        XML keep = new XML("keepdatabase");
        keep.setValue("table", "person");
        keep.setValue("commit", true);
        keep.newChild("data").setValue("name", "Bob");
        // With commit set, the keep is expected to report one stored row.
        assertEquals("1", client.sendMessage(keep).getValue("rows"));

        XML message = new XML("message");
        message.setValue("application", "com.prisavex.basiclibrary.server.RemoteProgram");
        message.setValue("method", "process");
        response = client.sendMessage(message);
        assertEquals("response", response.getTag());
        assertTrue(response.getValue("session").startsWith("s"));
        message.setValue("application", "no.such.Program");
        assertEquals("no remote program no.such.Program", client.sendMessage(message).getValue("error"));

        response = client.sendMessage(new XML("unknown"));
        // The expected error is the server's text exactly as it writes it.
        assertEquals("tag no procesadounknown", response.getValue("error"));
    }

    @Test(timeout = 60000)
    public void programIsAClientOfTheListener() throws Exception {
        assertTrue(client.checkRemoteSocket());
        XML row = new XML("row");
        row.setValue("name", "Ann");
        // The row comes back with the generated person_id filled in.
        assertNotNull(client.keepRemoteRow("person", row).getValue("person_id"));
        XML data = new XML("data");
        data.setValue("who", "Ann");
        // :who is filled from data's who value.
        XML result = client.execRemoteSql("select name from person where name = :who", data);
        assertEquals("Ann", result.getChild("rows").getChild(0).getValue("name"));

        File local = file("up.txt", "uploaded");
        String remote = new File(server, "files/up.txt").getPath();
        // The target folder is created first, so the upload only has to write the file.
        new File(server, "files").mkdirs();
        assertEquals("OK", client.writeRemoteFile(local.getPath(), remote).getValue("status"));
        assertEquals("uploaded", new String(client.getRemoteFile(remote)));
        assertEquals("up.txt", client.getRemoteDirectory(new File(server, "files").getPath()).getChild(0).getValue("name"));
        // the server's own folder only
        assertNull(client.getRemoteFile(local.getPath()));
        assertEquals("no layout missing", client.getRemoteLayout("missing").getValue("error"));

        XML layout = client.getRemoteLayout("main");
        // The include is replaced by the included file's root, Buttons, and the style attributes,
        // here size 20, are merged into TextView.
        assertEquals("ok", layout.getChild("Buttons").getChild("Button").getValue("text"));
        assertEquals("20", layout.getChild("TextView").getValue("size"));

        XML response = client.execRemoteProgram("com.prisavex.basiclibrary.server.RemoteProgram", "process", new XML("data"));
        assertEquals("response", response.getTag());
        XML check = new XML("check");
        check.setValue("who", "redirected");
        // Sends the check through the client to the same listener's port, which must echo it back.
        response = client.redirectMessage("localhost", client.settings.getInteger("port"), check);
        assertEquals("redirected", response.getChild("check").getValue("who"));

        // a server that closes without answering
        try (ServerSocket mute = new ServerSocket(0)) {
            // Accepts and at once closes each connection; the loop ends through the exception when
            // the try block closes the socket.
            new Thread(() -> {
                try {
                    while (true) mute.accept().close();
                } catch (Exception e) {
                }
            }).start();
            Program lost = new Program();
            lost.settings = new XML("settings");
            lost.settings.setValue("port", mute.getLocalPort());
            // Each remote call to a server that never answers must yield null or an error element
            // instead of throwing.
            assertNull(lost.getRemoteFile("any.txt"));
            assertNull(lost.keepRemoteRow("person", new XML("row")));
            assertNull(lost.writeRemoteFile(local.getPath(), "any.txt"));
            assertEquals("error", lost.sendPlainMessage(new XML("check")).getTag());
        }
    }

    @Test
    public void updaterInstallsAProjectThenTheUsersFiles() throws Exception {
        File dest = tmp.newFolder("installed");
        // Installs project app for user bob into dest.
        client.checkUpdates("app", dest.getPath(), "bob");
        // Per these assertions, build/classes files land under bin, and bob's files from users/bob
        // land in dest's root.
        assertEquals("class A", Files.readTextFile(dest + "/bin/pkg/A.class"));
        assertEquals("<Layout/>", Files.readTextFile(dest + "/layouts/list.xml"));
        assertTrue(Files.readTextFile(dest + "/settings.xml").contains("remote=\"yes\""));
        assertEquals("bob's notes", Files.readTextFile(dest + "/notes.txt"));

        // a local file newer than the remote one stays; an older one is replaced
        File newer = new File(dest, "layouts/list.xml");
        Files.writeFile(newer.getPath(), "local");
        // An hour ahead of now, so the remote layout looks older and must not overwrite it.
        newer.setLastModified(System.currentTimeMillis() + 3600000);
        File older = new File(dest, "build/classes/pkg/A.class");
        Files.writeFile(older.getPath(), "old");
        // Dated to the epoch, so the server's copy is newer and must replace it.
        older.setLastModified(0);
        // A null user still updates the project files.
        client.checkUpdates("app", dest.getPath(), null);
        assertEquals("local", Files.readTextFile(newer.getPath()));
        assertEquals("class A", Files.readTextFile(older.getPath()));

        // An Updater used directly, with the client's settings to reach the same server.
        Updater updater = new Updater();
        updater.settings = client.settings;
        File plain = tmp.newFolder("plain");
        updater.update("app", plain.getPath());
        assertEquals("class A", Files.readTextFile(plain + "/bin/pkg/A.class"));
    }
}
