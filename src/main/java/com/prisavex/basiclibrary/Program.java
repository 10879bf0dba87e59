/*
 * Serves as a base for application programs that keep their variables in an XML `values` object,
 * run SQL through an adapter, and exchange XML messages with a server over sockets. `start()`
 * loads settings, opens the database named there, builds a repository on it and then calls the
 * `begin()` hook, so queries work only after that order has run or after `setParent` has copied
 * these objects from another program. SQL helpers bind against `values` by default and record each
 * statement's sqlcode. Remote requests are built by `constructMessage`, which stamps the device ID
 * that `getDeviceID` computes once and caches in the session. Background work runs as named
 * `Batch` threads and `TimerProcess` tasks, tracked in two tables keyed by name.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sockets.Socket;
import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlFile;
import com.prisavex.basiclibrary.sql.SqlPlain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The `sqlAdapter` and `repository` fields assigned below are not declared in this class, so they
 * are inherited from `Binder`, as are `bind`, `trace` and `getSettings`.
 */
public class Program extends Binder implements Notificator, Device {

    /**
     * Set only by `setParent`, to the program that started this one.
     */
    Program ancestor;
    /**
     * Filled by `start()` or copied from a parent; `getSocket(int)` reads server, host and port
     * from it, so it must be set before any remote call.
     */
    public XML settings;
    /**
     * Running background batches keyed by name: `startProcess` adds an entry and `processFinished`
     * removes it.
     */
    public Hashtable<String, Batch> hprocess = new Hashtable<>();
    /**
     * Timers keyed by name; each `TimerProcess` registers itself when constructed and removes
     * itself when cancelled.
     */
    public Hashtable<String, TimerProcess> htimer = new Hashtable<>();
    /**
     * Program variables, used as the default bind data for SQL and the default data for `compute`
     * and `evaluate`.
     */
    public XML values = new XML("values");
    /**
     * Replaced by the "session" value of each response parsed by `sendMessage` or
     * `sendPlainMessage`, and sent by `message(type, app)`.
     */
    public String sessionID = "?";
    public Printer printer;
    public Calculus calculus;
    String remoteDir;
    public String[] args = new String[0];
    /**
     * Sqlcode of the last statement run through `execSql`, `sqlFirstRow`, `getSqlFile` or
     * `sqlRows`; 0 when the response carries none.
     */
    int lastSqlCode = 0;
    File currentDir = new File(".");
    /**
     * Kept apart from `sessionID`: only `execRemoteProgram` updates it, and only the two
     * remote-program builders send it.
     */
    String remoteSession = "?";
    /**
     * Backs `getGlobal` and `setGlobal`; if it is set to null, `getDeviceID` answers "?".
     */
    public Session session = new Session("?");
    Listener listener;
    public XYZ xyz = new XYZ();
    /**
     * Header of the last "readfile" reply, with "fileReceived" set to the byte count of the file
     * that followed it.
     */
    public XML lastRemoteFile;

    /**
     * Leaves `sqlAdapter` unset; it is assigned later by `start()` or `setParent`.
     */
    public Program() {
        super();
        calculus = Calculus.getInstance();
    }

    public Program(SqlAdapter sqlAdapter) {
        super();
        calculus = Calculus.getInstance();
        this.sqlAdapter = sqlAdapter;
    }

    /**
     * Uses the given repository as is, instead of building one over the adapter as `start()` does.
     */
    public Program(SqlAdapter sqlAdapter, Repository repository) {
        super();
        calculus = Calculus.getInstance();
        this.sqlAdapter = sqlAdapter;
        this.repository = repository;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setCurrentDir(String path) {
        currentDir = new File(path);
    }

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * arg[0] is the table, and the optional arg[1] and arg[2] are the where and order clauses, so
     * an empty array fails on arg[0]. Columns are the "column" children of the repository's table
     * definition. Example, non-Oracle, table items with columns code and name and where "code>1":
     * the builder holds "select code ,\nname\n from items \n where code>1".
     */
    public String composeQuery(String... arg) {
        XML tab = repository.getTable(arg[0]);
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        String sep = "";
        // Oracle gets its rowid first, aliased as id, so every later column needs the separator.
        if (sqlAdapter.type.equalsIgnoreCase("oracle")) {
            sb.append(sep);
            sb.append(" rowid as id");
            sep = " ,\n";
        }
        for (XML child : tab.children()) {
            if (child.is("column")) {
                String name = child.getValue("name");
                sb.append(sep);
                sb.append(name);
                sep = " ,\n";
            }
        }
        sb.append("\n from " + arg[0]);
        // A null or blank where or order argument adds nothing, so passing "" is the same as
        // leaving it out.
        if (arg.length > 1 && arg[1] != null && !arg[1].trim().equals("")) {
            sb.append(" \n where ");
            sb.append(arg[1]);
        }
        if (arg.length > 2 && arg[2] != null && !arg[2].trim().equals("")) {
            sb.append(" order by ");
            sb.append(arg[2]);
        }
        return sb.toString();
    }

    /**
     * Ejecuta un query y genera un rowset para obtener los datos
     *
     * @param query
     * @return
     */
    public RowSet generateRowset(String query) {
        // Wraps the query in an sql descriptor named "query" and binds it against `values` rather
        // than caller data.
        XML xml = new XML("xml");
        XML sql = xml.newChild("sql");
        sql.setValue("name", "query");
        sql.setValue("sqltext", query);
        RowSet rowset = new RowSet();
        rowset.set(sqlAdapter, values, xml);
        rowset.begin();
        // Stores the record count in `values`, so `getValue("count")` reports the size of the last
        // rowset built here.
        setValue("count", rowset.records());
        return rowset;
    }

    /**
     * Starts from the unfiltered query, then adds one like-condition per word of `what`, all
     * joined with and. If Texts.words yields red and car for field name, the tail is " where name
     * like '%red%' and name like '%car%'". When no words come back, no where clause is added and
     * every row matches.
     */
    public String composeSearch(String table, String field, String what, String orderby) {
        StringBuilder sb = new StringBuilder();
        String text = composeQuery(table, "", "");
        sb.append(text);
        String[] words = Texts.words(what);
        // The first word opens the where clause and each later one switches the separator to and.
        String sep = " where ";
        for (String word : words) {
            sb.append(sep);
            sb.append(field);
            sb.append(" like '%");
            // Escape quotes so the search text stays inside the literal
            sb.append(word.replace("'", "''"));
            sb.append("%'");
            sep = " and ";
        }
        sb.append(" ");
        if (orderby != null && !orderby.trim().equals("")) {
            sb.append("order by " + orderby);
        }
        return sb.toString();
    }

    /**
     * Read settings from the current program directory
     *
     * @return
     */
    public XML readSettings() {
        // Resolves against `currentDir`, which `setCurrentDir` can change, not the process working
        // directory.
        String path = currentDir.getAbsolutePath() + "/settings.xml";
        return getSettings(path);
    }

    public byte[] encode(byte[] b) {
        return xyz.encode(b);
    }

    public byte[] decode(byte[] b) {
        return xyz.decode(b);
    }

    public String encodeXML(XML xml) {
        return xyz.encodeXML(xml);
    }

    public XML decodeXML(String text) {
        return xyz.decodeXML(text);
    }

    public void start() {
        // Uses the inherited no-argument `getSettings`, unlike `readSettings`, which names a path.
        settings = getSettings();
        String database = settings.getValue("database");
        // A missing database setting falls back to "memory", which the next step turns into an H2
        // in-memory URL.
        if (database == null) {
            database = "memory";
        }
        if (database.equalsIgnoreCase("memory")) {
            // Default: in-memory H2 database
            database = "H2 sa/null@jdbc:h2:mem:db";
        }
        // The database string goes to `SqlAdapter.getInstance` unchanged unless it was "memory" in
        // any letter case.
        sqlAdapter = SqlAdapter.getInstance(database);
        sqlAdapter.open();
        // The repository is built over the opened adapter before `begin()`, so subclass code in
        // `begin()` can query tables.
        repository(sqlAdapter);
        begin();
    }

    /**
     * Builds the same kind of "query" descriptor as `generateRowset`, but binds against the
     * caller's data and does not store a count.
     */
    public RowSet getRowset(XML data, String query) {
        XML xml = new XML("xml");
        XML sql = xml.newChild("sql");
        sql.setValue("sqltext", query);
        sql.setValue("name", "query");
        return getRowset(data, sql);
    }

    public RowSet getRowset(XML data, XML sql) {
        RowSet rowset = new RowSet();
        rowset.set(sqlAdapter, data, sql);
        rowset.begin();
        return rowset;
    }

    /**
     * Override in subclasses
     */
    public void begin() {
    }

    /**
     * Get a unique alphanumeric string for this device
     * @return
     */
    @Override
    public String getDeviceID() {
        // With no session there is nowhere to cache the ID, so "?" is returned and nothing is
        // stored.
        if (session == null) {
            trace("session = null");
            return "?";
        }
        // The ID is cached as the session global "deviceID", so the system commands below run only
        // while that value is still null.
        String deviceID = getGlobalString("deviceID");
        if (deviceID != null) return deviceID;
        // The OS name is lowercased with spaces turned into underscores, so "Windows 10" becomes
        // "windows_10" and prefixes the ID.
        String OS = System.getProperty("os.name").toLowerCase().replace(" ", "_");
        System.out.println("OS " + OS);
        if (OS.indexOf("win") >= 0) {
            // Windows
            StringBuffer output = new StringBuffer();
            // wmic prints a "UUID" header line followed by the value; the header word is removed
            // and the rest trimmed, giving "windows_10-" followed by the UUID.
            String[] cmd = {"wmic", "csproduct", "get", "UUID"};
            try {
                Process process = Runtime.getRuntime().exec(cmd);
                // Output is read only after the process has exited. If the command fails, the
                // exception is printed and output stays empty, so the ID is just the OS name and
                // "-".
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceID = output.toString();
            deviceID = deviceID.replace("UUID", "").trim();
            deviceID = OS + "-" + deviceID;
            setGlobal("deviceID", deviceID);
            return deviceID;
        } else if (OS.indexOf("mac") >= 0) {
            // apple
            StringBuffer output = new StringBuffer();
            // Reads the IOPlatformUUID entry from ioreg through xmllint; unlike the Windows branch
            // the output is not trimmed, so the line break appended after each line stays in the
            // ID.
            String[] cmd = {"/bin/sh", "-c", "ioreg -ad2 -c IOPlatformExpertDevice | xmllint --xpath '//key[.=\"IOPlatformUUID\"]/following-sibling::*[1]/text()' -"};
            try {
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceID = output.toString();
            deviceID = OS + "-" + deviceID;
            setGlobal("deviceID", deviceID);
            return deviceID;
        }



        else if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 ||
                OS.indexOf("aix") > 0) {
            // unix/linux
            StringBuffer output = new StringBuffer();
            // Reads the DMI product UUID through sudo, with echo feeding an empty line to its -S
            // stdin; the output is kept untrimmed, as on macOS.
            String[] cmd = {"/bin/sh", "-c", "echo | sudo -S cat /sys/class/dmi/id/product_uuid"};

            try {
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            deviceID = output.toString();
            deviceID = OS + "-" + deviceID;
            setGlobal("deviceID", deviceID);

        }
        // An OS that matches no branch leaves the ID null, so null is returned and nothing is
        // cached.
        return deviceID;
    }

    /**
     * Runs wmic as a single command string without waiting for it to exit, drops the text before
     * the first line break (the header) and trims the rest.
     */
    public static String  getWindowsID(){
        String command = "wmic csproduct get UUID";
        StringBuffer output = new StringBuffer();
        Process SerNumProcess = null;
        try {
            SerNumProcess = Runtime.getRuntime().exec(command);
            BufferedReader sNumReader = new BufferedReader(new InputStreamReader(SerNumProcess.getInputStream()));
            String line = "";
            while ((line = sNumReader.readLine()) != null) {
                output.append(line + "\n");
            }
        } catch (IOException ex) {
            Logger.getLogger(Program.class.getName()).log(Level.SEVERE, null, ex);
        }
        String MachineID = output.toString().substring(output.indexOf("\n"), output.length()).trim();
        System.out.println(MachineID);
        return MachineID;
    }

    /**
     * Labels are checked in order, so "sunos" is caught before the unix test; any other name comes
     * back lowercased, for example "FreeBSD" gives "freebsd".
     */
    public static String identifyOS() {
        String OS = System.getProperty("os.name").toLowerCase();

        if (OS.indexOf("win") >= 0) {
            return "WINDOWS";
        } else if (OS.indexOf("mac") >= 0) {
            return "MAC";
        } else if (OS.indexOf("sunos") >= 0) {
            return "SOLARIS";
        } else if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 ||
                OS.indexOf("aix") > 0) {
            return "LINUX";
        } else
            return OS;
    }

    public int lastSqlCode() {
        return lastSqlCode;
    }

    /**
     * Return data type files Used to compile a declaration of variables
     *
     * @return
     */
    public XML getTypes() {
        return values.getTypes();
    }

    /**
     * Execute a commit.
     */
    public void commit() {
        sqlAdapter.commit();
    }

    /**
     * Execute a sql command with this.values
     *
     * @param sql Command to exec
     * @return
     */
    public XML execSql(String sql) {
        return execSql(sql, values);
    }

    /**
     * Execute a sql command
     *
     * @param textsql Command to exec
     * @param xml     Values of the command
     * @return Response and, for selects, the fetched rows
     */
    public XML execSql(String textsql, XML xml) {
        // Rows are fetched before `close()` and attached to the response only for selects, so
        // callers get the sqlcode and any rows in one XML.
        SqlPlain sql = sqlAdapter.prepare(textsql);
        bind(sql, xml);
        XML result = sql.exec(xml);
        if (sql.select()) {
            XML rows = sql.getRows();
            if (rows != null) result.add(rows);
        }
        lastSqlCode = result.getInteger("sqlcode", 0);
        sql.close();
        return result;
    }

    public Object getGlobal(String id) {
        return session.getGlobal(id);
    }

    @Override
    public String getGlobalString(String id) {
        return session.getGlobalString(id);
    }

    /**
     * Execute a sql command an fetch first row.
     *
     * @param textsql Command to exec
     * @param xml     Values of the command
     * @return First row, or the response if there were errors
     */
    public XML sqlFirstRow(String textsql, XML xml) {
        // The response is returned instead of a row when the statement reports errors;
        // `lastSqlCode` is updated in both cases.
        SqlPlain sql = sqlAdapter.prepare(textsql);
        bind(sql, xml);
        XML result = sql.exec(xml);
        lastSqlCode = result.getInteger("sqlcode", 0);
        sql.close();
        if (sql.errors()) return result;
        return sql.getFirstRow();
    }

    /**
     * Execute a sql command and keep its results in a SqlFile.
     *
     * @param textsql Command to exec
     * @param xml     Values of the command
     * @return The executed SqlFile
     */
    public SqlFile getSqlFile(String textsql, XML xml) {
        // The SqlFile is not closed here, so the caller owns it and must close it after reading
        // its results.
        SqlFile sql = new SqlFile(sqlAdapter, textsql);
        bind(sql, xml);
        XML result = sql.exec(xml);
        lastSqlCode = result.getInteger("sqlcode", 0);
        return sql;
    }

    /**
     * Execute a sql command an fetch all rows.
     *
     * @param textsql Command to exec
     * @param xml     Values of the command
     * @return All rows, or the response if there were errors
     */
    public XML sqlRows(String textsql, XML xml) {
        // The statement is closed on both the error path and the success path.
        SqlPlain sql = sqlAdapter.prepare(textsql);
        bind(sql, xml);
        XML result = sql.exec(xml);
        lastSqlCode = result.getInteger("sqlcode", 0);
        if (sql.errors()) {
            sql.close();
            return result;
        }
        XML rows = sql.getRows();
        sql.close();
        return rows;
    }

    /**
     * Falls back to the program's own `values` as bind data.
     */
    public XML getSqlRows(String sql) {
        return getSqlRows(sql, values);
    }

    public XML getSqlRows(String textsql, XML xml) {
        return sqlRows(textsql, xml);
    }

    public XML getFirstRow(String textsql) {
        return getFirstRow(textsql, values);
    }

    public XML getFirstRow(String textsql, XML xml) {
        return sqlFirstRow(textsql, xml);
    }

    /**
     * Generates and fetch a sql command
     *
     * @param table         Table name
     * @param where_clausule -Optional- Where clausule of the query
     * @param order_clausule -Optional- Order clasule of the query
     * @return Response and all row results
     */
    public XML getTableRows(String table, String where_clausule, String order_clausule) {
        return getTableRows(table, where_clausule, order_clausule, null);
    }

    /**
     * The key column is named after the table, so table orders with columns orders_id and total
     * gives, off Oracle, "select orders_id ,\ntotal\n from orders". Oracle aliases its rowid to
     * that name. A column whose name matches it in any case is skipped so it is not selected
     * twice.
     */
    public XML getTableRows(String table, String where_clausule, String order_clausule, XML data) {
        XML tab = repository.getTable(table);
        StringBuilder sb = new StringBuilder();
        String rowid = table + "_id";
        sb.append("select ");
        if (sqlAdapter.type.equalsIgnoreCase("oracle")) {
            sb.append(" rowid as " + rowid);
        } else {
            sb.append(rowid);
        }
        String sep = " ,\n";
        for (XML child : tab.children()) {
            if (child.is("column")) {
                String name = child.getValue("name");
                if (!name.equalsIgnoreCase(rowid)) {
                    sb.append(sep);
                    sb.append(name);
                }
            }
        }
        sb.append("\n from " + table);
        if (where_clausule != null && !where_clausule.trim().equals("")) {
            sb.append(" \n where ");
            sb.append(where_clausule);
        }
        if (order_clausule != null && !order_clausule.trim().equals("")) {
            sb.append(" order by ");
            sb.append(order_clausule);
        }
        return getSqlRows(sb.toString(), data);
    }

    /**
     * Instala un proyecto
     *
     * @param project
     */
    public void install(String project) {
        XML xml = getRemoteXML(project);
        if (xml == null) return;
    }

    /**
     * Actualiza elcodigo fuente en modo cliente
     *
     * @param project Descriptor del proyecto
     */
    public void checkUpdates(String project) {
        // Uses the absolute path of the process working directory, not `currentDir`.
        File dir = new File(".");
        checkUpdates(project, dir.getAbsolutePath());
    }

    /**
     * Actualiza desde un proyecto
     *
     * @param project Project name
     * @param path    Local applications path
     */
    public void checkUpdates(String project, String path) {
        checkUpdates(project, path, null);
    }

    /**
     * Actualiza desde un proyecto para un usuario
     *
     * @param project Project name
     * @param path    Local application path
     * @param user    key or user name
     */
    public void checkUpdates(String project, String path, String user) {
        // All the update work is done by the Updater bound to this program.
        Updater updater = Updater.getInstance(this);
        updater.update(project, path, user);
    }

    /**
     * The remote descriptor gives a base "path" plus one child per directory, each with "remote",
     * an optional "local" that defaults to it, and a "clean" flag. Base "apps" and remote "bin"
     * sync remote "apps/bin" into local "bin", creating that directory first.
     */
    public void checkUpdatesOld(String project) {
        XML update = getRemoteXML(project);
        if (update == null) return;
        trace("REMOTE " + update);
        String pathgen = update.getValue("path");
        for (XML child : update.children()) {
            String remote = child.getValue("remote");
            String local = child.getValue("local", remote);
            String path = pathgen + "/" + remote;
            File flocal = new File(local);
            if (!flocal.exists()) flocal.mkdirs();
            boolean clean = child.getBoolean("clean");
            checkUpdates(path, local, clean);
        }

    }

    /**
     * Each entry of the remote listing is downloaded when the local file is missing, when clean is
     * set, or when the remote date is newer. An empty listing, including the one returned when the
     * server sends no reply, downloads nothing.
     */
    public void checkUpdates(String remotedir, String localdir, boolean clean) {
        try {
            XML rdir = getRemoteDirectory(remotedir);
            for (XML child : rdir.children()) {
                String name = child.getValue("name");
                String remote = child.getValue("path");
                String local = localdir + "/" + name;
                trace("Checking " + remote + " local " + local);
                File f = new File(local);
                if (!f.exists()) {
                    updateFile(remote, local);
                    continue;
                }
                if (clean) {
                    updateFile(remote, local);
                    continue;
                }
                // The test is strict, so a remote date equal to the local modification time does
                // not trigger a download.
                Date rdate = child.getDate("date");
                Date ldate = new Date(f.lastModified());
                trace("remote " + rdate + " local " + ldate + " compare " + (rdate.compareTo(ldate)));
                if (rdate.compareTo(ldate) > 0) {
                    updateFile(remote, local);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Program.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Synchronized, so concurrent calls on one program write files one at a time; a failed or
     * empty fetch leaves the local file untouched.
     */
    public synchronized void updateFile(String remote, String local) {
        byte[] b = null;
        try {
            b = getRemoteFile(remote);
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(Program.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (b == null) return;
        trace("Updating " + remote + " local " + local);
        Files.writeFile(local, b);
    }


    public String compute(String exp) {
        return calculus.compute(exp, values);
    }

    /**
     * The given XML is first passed this program's values through `setProperties`, then evaluated.
     */
    public String compute(String exp, XML xml) {
        xml.setProperties(values);
        return calculus.compute(exp, xml);
    }

    public double sum(String field, XML rows) {
        return rows.sum(field);
    }

    /**
     * Evaluates an expression using the program's own values
     *
     * @param exp Expression to eval
     * @return
     */
    public boolean evaluate(String exp) {
        return evaluate(exp, values);
    }

    /**
     * Evaluates an expression
     *
     * @param exp  Expression to eval
     * @param data Values to use in the expression
     * @return true if the expression evaluates true
     */
    public boolean evaluate(String exp, XML data) {
        return calculus.evaluate(exp, data);
    }

    @Override
    public String getValue(String id) {
        // Local values take precedence; the session global is consulted only when the local value
        // is null.
        String value = values.getValue(id);
        if (value == null) value = getGlobalString(id);
        return value;
    }

    /**
     * The default is used only when neither the local values nor the session have the id.
     */
    public String getValue(String id, String def) {
        String value = values.getValue(id);
        if (value == null) value = getGlobalString(id);
        if (value == null) return def;
        return value;
    }

    /**
     * The caller's data is retagged "data" and sent inside a "keeprow" message with commit set;
     * one request and one reply use one socket, and no reply gives null.
     */
    public XML keepRemoteRow(String table, XML data) {
        XML message = constructMessage("keeprow");
        message.setValue("table", table);
        message.setValue("commit", true);
        data.setTag("data");
        message.add(data);
        Socket socket = getSocket();
        socket.sendMessage(message);
        socket.flush();
        byte[] r = socket.readMessage();
        socket.close();
        if (r == null) return null;
        return XML.parseXML(new String(r));
    }

    public XML keepDatabase(String table) {
        return keepDatabase(table, values);
    }

    public void repository(SqlAdapter sqlAdapter) {
        repository = new Repository(sqlAdapter);
    }

    public void rollback() {
        sqlAdapter.rollback();
    }

    public void setGlobal(String id, Object value) {
        session.setGlobal(id, value);
    }

    /**
     * Port 6666 matches the one `startLocalListener` binds, so this reaches a listener started by
     * another program on the same machine.
     */
    public Socket getLocalSocket() {
        return new Socket("localhost", 6666, 2);
    }

    /**
     * Uses 100 as the milis value; the reply is read but ignored, so the result is true whenever
     * the socket is valid.
     */
    public boolean checkRemoteSocket() {
        Socket socket = getSocket(100);
        XML message = constructMessage("check");
        if (socket.isValid()) {
            socket.sendMessage(message);
            socket.flush();
            socket.readMessage();
            socket.close();
            return true;
        } else return false;
    }

    public Socket getSocket() {
        return getSocket(2000);
    }

    public Socket getSocket(String host, int port, int milis) {
        return new Socket(host, port, milis);
    }

    /**
     * Host comes from "host", else "server", else "localhost", and port defaults to 4444; settings
     * with only server "srv" connect to srv:4444.
     */
    public Socket getSocket(int milis) {
        String server = settings.getValue("server", "localhost");
        String host = settings.getValue("host", server);
        int port = settings.getInteger("port", 4444);
        return getSocket(host, port, milis);
    }

    public static Program main(String prg) {
        return main(prg, new String[0]);
    }

    /**
     * Anything that `ClassFinder` returns that is not a Program yields null; a Program gets its
     * args before `start()` runs.
     */
    public static Program main(String prg, String[] args) {
        Object obj = ClassFinder.getCLass(prg);
        if (obj instanceof Program) {
            Program program = (Program) obj;
            program.args = args;
            program.start();
            return program;
        } else return null;
    }

    public XML message(String type) {
        return new XML(type);
    }

    /**
     * Carries the current `sessionID`, which the last parsed response set.
     */
    public XML message(String type, String app) {
        XML message = message(type);
        message.setValue("application", app);
        message.setValue("session", sessionID);
        return message;
    }

    public XML sendLocalMessage(XML xml) {
        Socket s = getLocalSocket();
        if (s == null) {
            XML response = new XML("response");
            response.setValue("error", "Can not connect to localhost");
            return response;
        }
        return sendMessage(s, xml);
    }

    /**
     * Uses raw `send` and `read` instead of the message calls. The session is taken without a
     * default, so it becomes null when the reply has none, while `sendMessage` falls back to "?".
     */
    public XML sendPlainMessage(XML xml) {
        Socket s = getSocket();
        if (s == null) {
            XML response = new XML("response");
            response.setValue("error", "Can not connect to " + settings.getValue("host"));
            return response;
        }
        s.send(xml.toString());
        s.flush();
        byte[] b = s.read();
        s.close();
        if (b == null) {
            return new XML("error");
        }
        String text = new String(b);
        XML response = Texts.parseXML(text);
        sessionID = response.getValue("session");
        return response;
    }

    /**
     * Sends as UTF-8 and always closes the socket; no reply yields an "error" element instead of
     * null.
     */
    public XML sendMessage(Socket s, XML xml) {
        s.sendMessage(xml, "UTF-8");
        byte[] b = s.readMessage();
        s.close();
        if (b == null) {
            return new XML("error");
        }
        String text = new String(b);
        XML response = Texts.parseXML(text);
        sessionID = response.getValue("session", "?");
        return response;
    }

    public XML sendMessage(String host, int port, XML xml) {
        Socket s = getSocket(host, port, 2000);
        if (s == null) {
            XML response = new XML("response");
            response.setValue("error", "Can not connect to " + host);
            return response;
        }
        return sendMessage(s, xml);
    }

    public XML sendMessage(XML xml) {
        Socket s = getSocket();
        if (s == null) {
            XML response = new XML("response");
            response.setValue("error", "Can not connect to " + settings.getValue("host"));
            return response;
        }
        return sendMessage(s, xml);
    }

    public XML sendRemoteMessage(XML msg) {
        return sendMessage(msg);
    }

    /**
     * Wraps the message with its target host and port and routes it through the server-side
     * Redirect program's redirect method.
     */
    public XML redirectMessage(String host, int port, XML xml) {
        XML msg = new XML("redirect");
        msg.setValue("host", host);
        msg.setValue("port", port);
        msg.add(xml);
        return execRemoteProgram("com.prisavex.basiclibrary.server.Redirect","redirect",msg);
    }

    /**
     * Builds the request without sending it, and through `message` rather than `constructMessage`,
     * so no "sent" value is added.
     */
    public XML remoteProgram(String program, String method, XML data) {
        XML xml = message("program");
        xml.setValue("program", program);
        xml.setValue("method", method);
        xml.setValue("devcod", getDeviceID());
        xml.setValue("session", remoteSession);
        data.setTag("data");
        xml.add(data);
        return xml;
    }

    /**
     * The data element is retagged "data" in place. The reply's session replaces `remoteSession`,
     * and a reply without one sets it to null. No reply returns null.
     */
    public XML execRemoteProgram(String program, String method, XML data) {
        XML xml = constructMessage("program");
        xml.setValue("program", program);
        xml.setValue("devcod", getDeviceID());
        xml.setValue("method", method);
        xml.setValue("session", remoteSession);
        data.setTag("data");
        xml.add(data);
        Socket socket = getSocket();
        socket.sendMessage(xml);
        socket.flush();
        byte[] r = socket.readMessage();
        socket.close();
        if (r == null) return null;
        XML result = XML.parseXML(new String(r));
        remoteSession = result.getValue("session");
        return result;
    }

    /**
     * I/O failures are logged and treated like no reply, giving null.
     */
    public XML getRemoteXML(String path) {
        byte[] b = null;
        try {
            b = getRemoteFile(path);
        } catch (IOException ex) {
            Logger.getLogger(Program.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (b == null) return null;
        String text = new String(b);
        return XML.parseXML(text);
    }

    public XML getRemoteLayout(String file) {
        XML xml = constructMessage("layout");
        xml.setValue("name", file);
        Socket socket = getSocket();
        socket.sendMessage(xml);
        socket.flush();
        byte[] r = socket.readMessage();
        socket.close();
        if (r == null) return null;
        return XML.parseXML(new String(r));
    }

    /**
     * Starts from an empty "files" element so a missing reply still gives something to iterate;
     * otherwise the reply's "files" child is returned.
     */
    public XML getRemoteDirectory(String path) throws IOException {
        XML message = constructMessage("directory");
        message.setValue("path", path);
        XML dir = new XML("files");
        Socket socket = getSocket();
        socket.sendMessage(message);
        socket.flush();
        byte[] r = socket.readMessage();
        socket.close();
        if (r == null) return dir;
        XML resp = XML.parseXML(new String(r));
        dir = resp.getChild("files");
        return dir;
    }

    /**
     * Every request built here carries the device ID and send time; the first call may spawn a
     * system command through `getDeviceID`.
     */
    public XML constructMessage(String tag) {
        XML xml = new XML(tag);
        xml.setValue("devcod", getDeviceID());
        xml.setValue("sent", new Date());
        return xml;
    }

    /**
     * Data is optional; when given it is retagged "data" and nested in the request.
     */
    public XML execRemoteSql(String text, XML data) {
        XML message = constructMessage("sql");
        message.setValue("text", text);
        if (data != null) {
            data.setTag("data");
            message.add(data);
        }
        return sendMessage(message);
    }

    public XML testRemote() {
        XML message = constructMessage("test");
        return sendMessage(message);
    }

    /**
     * The reply comes in two messages on one socket: an XML header, kept in `lastRemoteFile`, then
     * the raw file bytes. A 1024-byte file leaves fileReceived at 1024.
     */
    public byte[] getRemoteFile(String path) throws IOException {
        XML message = constructMessage("readfile");
        message.setValue("path", path);
        Socket socket = getSocket();
        socket.sendMessage(message);
        socket.flush();
        byte[] r = socket.readMessage();
        if (r == null) {
            socket.close();
            return null;
        }
        lastRemoteFile = XML.parseXML(new String(r));
        byte[] bytes = socket.readMessage();
        if (bytes == null) {
            socket.close();
            return null;
        }
        lastRemoteFile.setValue("fileReceived", bytes.length);
        socket.flush();
        socket.close();
        return bytes;
    }

    /**
     * The request header goes first and the file bytes follow as a second message before the reply
     * is read.
     */
    public XML writeRemoteFile(String localPath, String remotePath) {
        XML message = constructMessage("writefile");
        message.setValue("path", remotePath);
        Socket socket = getSocket();
        socket.sendMessage(message);
        socket.flush();
        byte[] b = Files.readFile(localPath);
        socket.sendMessage(b);
        socket.flush();
        byte[] r = socket.readMessage();
        socket.close();
        if (r == null) return null;
        return XML.parseXML(new String(r));
    }

    /**
     * The child holds the same adapter, settings, session and repository objects as the parent, so
     * commits and session globals are shared, while `values` stays separate.
     */
    public void setParent(Program parent) {
        ancestor = parent;
        sqlAdapter = parent.sqlAdapter;
        settings = parent.settings;
        session = parent.session;
        repository = parent.repository;
    }

    public void setValues(XML data) {
        values.setProperties(data);
    }

    /**
     * The value must not be null, since `toString` is called on it.
     */
    public void setValue(String name, Object value) {
        values.setValue(name, value.toString());
    }

    public void setValue(String name, int value) {
        values.setValue(name, value);
    }

    public void setValue(String name, double value) {
        values.setValue(name, value);
    }

    public void setValue(String name, Date value) {
        values.setValue(name, value);
    }

    public void startLocalListener() {
        listener = new Listener();
        listener.beginLocal(6666);
    }

    /**
     * Requires `startLocalListener` to have run first, since `listener` is null until then.
     */
    public void stopLocalListener() {
        listener.stop();
    }

    /**
     * Procesa mensajes enviados desde cualquier
     * proceso cliente activo en el mismo dispositivo
     *
     * @param msg
     * @return
     */
    public XML processLocalMessage(XML msg) {
        // Returning null makes the local Listener fall back to its inherited handling.
        return null;
    }

    /**
     * Ejecuta otro programa durante el ciclo del actual;
     * este programa hereda el sqlAdapter, settings, session y repository
     *
     * @param name
     * @return
     */
    public Program startProgram(String name) {
        // Calls `begin()` rather than `start()`, so the child reuses the parent's open adapter
        // instead of loading settings and opening its own.
        Object object = ClassFinder.getCLass(name);
        if (object instanceof Program) {
            Program program = (Program) object;
            program.setParent(this);
            program.begin();
            return program;
        }
        return null;
    }

    /**
     * Inicia un proceso de fondo de la misma clase según el nombre
     *
     * @param method
     * @param data
     */
    public void startProcess(String method, XML data) {
        startProcess(method, method, data);
    }

    public void startProcess(String name, String method, XML data) {
        startProcess(this, name, method, data);
    }

    public boolean existsProcess(String name) {
        return hprocess.containsKey(name);
    }

    /**
     * A running batch with the same name is joined first, so the caller blocks until it ends. If
     * that wait is interrupted, it is logged and the new batch still starts. The batch gets the
     * notifier in its constructor and this program through `setNotifier`.
     */
    public void startProcess(Notificator notifier, String name, String method, XML data) {
        Batch old = hprocess.get(name);
        if (old != null) {
            try {
                old.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(Program.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        Batch process = new Batch(notifier, name, method, data);
        process.setNotifier(this);
        hprocess.put(name, process);
        process.start();
    }

    /**
     * Removes the entry by the batch's name so `existsProcess` reports false afterwards.
     */
    public void processFinished(Batch process) {
        hprocess.remove(process.name);
    }

    public void onProcessFinished(Batch process, XML result) {
        trace("On process finished " + process.name + " result=" + result.children().length);
    }

    public void startTimer(String method, XML data, long when, long repeat) {
        startTimer(this, method, data, when, repeat);
    }

    public void startTimer(String method, long when, long repeat) {
        startTimer(this, method, null, when, repeat);
    }

    public void startTimer(Object instance, String method, XML data, long when, long repeat) {
        startTimer(instance, method, method, data, when, repeat);
    }

    /**
     * when is the initial delay and repeat the period in milliseconds, as `Timer.schedule` takes
     * them, so repeat must be positive. Each timer has its own Timer thread. Reusing a name
     * replaces the table entry, so `stopTimer` then reaches only the newest timer.
     */
    public void startTimer(Object instance, String name, String method, XML data, long when, long repeat) {
        TimerProcess t = new TimerProcess(instance, name, method, data);
        t.start(when, repeat);
    }

    /**
     * An unknown name is ignored.
     */
    public void stopTimer(String name) {
        TimerProcess t = htimer.get(name);
        if (t != null) t.cancel();
    }

    /**
     * Reached by name through Invocator from `TimerProcess.run`; results that are not XML are
     * dropped.
     */
    public void onTimerResult(String name, Object result) {
        if (result instanceof XML) {
            onTimerResult(name, (XML) result);
        }
    }

    public void onTimerResult(String name, XML result) {
        trace("Timer " + name + result);
    }


    /**
     * Must run before `print`, `newPage` or `closePrinter`, which all use the printer it creates.
     */
    public void openPrinter(String doc) {
        printer = new Printer();
        printer.open(doc);
    }

    public void print(XML xml) {
        printer.print(xml);
    }

    public void newPage() {
        printer.newPage();
    }

    public void closePrinter() {
        printer.close();
    }

    /**
     * Same lookup as `main`, but sets no args and returns nothing.
     */
    public static void programStart(String name) {
        Object object = ClassFinder.getCLass(name);
        if (object instanceof Program) {
            Program program = (Program) object;
            program.start();
        }
    }

    @Override
    public void doNotify(String method, Object... obj) {
    }

    /**
     * Adds XML elements to the inherited current page; opening the printer also starts its first
     * page.
     */
    public class Printer extends DataWriter {

        /**
         * `skip` adds to l, `setPos` sets l and c, and `newPage` resets both to 0.
         */
        double l = 0;
        double c = 0;
        public String doc;

        @Override
        public void open(String doc) {
            super.open();
            this.doc = doc;
            newPage();
        }

        public void print(XML xml) {
            page.add(xml);
        }

        public void skip(int n) {
            l += n;
        }

        public double getLine() {
            return l;
        }

        public double getColumn() {
            return c;
        }

        public void setPos(double l, double c) {
            this.l = l;
            this.c = c;
        }

        @Override
        public void newPage() {
            super.newPage();
            l = 0;
            c = 0;
        }

        @Override
        public void close() {
            // Closing delegates to the inherited `finish`.
            finish();
        }

    }

    /**
     * Registers itself in `htimer` as soon as it is constructed, before it is scheduled.
     */
    public class TimerProcess extends TimerTask {

        String name;
        Object instance;
        String method;
        Timer timer = new Timer();
        XML data;
        Object result;

        public TimerProcess(Object instance, String name, String method, XML data) {
            this.instance = instance;
            this.method = method;
            this.data = data;
            this.name = name;
            htimer.put(name, this);
        }

        @Override
        public void run() {
            // With no data the method is invoked without arguments; either way the result goes to
            // the instance's `onTimerResult`.
            if (data == null) result = Invocator.invoke(instance, method);
            else result = Invocator.invoke(instance, method, data);
            Invocator.invoke(instance, "onTimerResult", name, result);
        }

        public void start(long when, long repeat) {
            timer.schedule(this, when, repeat);
        }

        @Override
        public boolean cancel() {
            // Stops the Timer thread and drops the table entry before the task itself is
            // cancelled.
            timer.cancel();
            htimer.remove(name);
            return super.cancel();
        }

    }

    /**
     * Local messages go to the enclosing program first; a null reply there hands them to the
     * inherited listener handling.
     */
    public class Listener extends com.prisavex.basiclibrary.server.Listener {

        @Override
        public boolean process(Socket s, XML message) {
            XML response = Program.this.processLocalMessage(message);
            if (response == null) return super.process(s, message);
            writeResponse(s, response);
            return true;
        }

    }

}
