/*
 * Runs a socket server that reads one XML message per connection, dispatches it by tag and writes
 * one reply before closing. set builds the shared SQL adapter, repository and Program from
 * settings, and it must run before sockets.begin because set creates the Sockets server; begin and
 * beginLocal do both in that order. Each accepted socket reaches process(Socket) through
 * Sockets.dispatch, which decodes and parses the message, tags it with the caller's ip and host,
 * and hands it to process(Socket, XML). Handlers cover file and directory access limited by
 * inside, SQL and table updates, client layouts, and RemoteProgram methods tied to sessions kept
 * in hsession.
 */
package com.prisavex.basiclibrary.server;

import com.prisavex.basiclibrary.ClassFinder;
import com.prisavex.basiclibrary.Date;
import com.prisavex.basiclibrary.Files;
import com.prisavex.basiclibrary.Invocator;
import com.prisavex.basiclibrary.Program;
import com.prisavex.basiclibrary.Repository;
import com.prisavex.basiclibrary.Session;
import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;
import com.prisavex.basiclibrary.XYZ;
import com.prisavex.basiclibrary.sockets.Socket;
import com.prisavex.basiclibrary.sockets.SocketsServer;
import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlPlain;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System Server.
 * 
 * - check is equivalent, to VERIFY server
 * - keepdatabase, to UPDATE
 * - sql for SQL, run sql
 * - program and message, run a method of a RemoteProgram found by class name
 * 
 */
public class Listener
{
	XML settings;
	Listener.Sockets sockets;

	SqlAdapter sqlAdapter;
	Repository repository;
	/**
	 * When true, incoming messages and uploaded file bytes pass through xyz.decode before use.
	 */
	boolean encoded = false;
	XYZ xyz = new XYZ();
	String charset = "UTF-8";
	Program program;

	/**
	 * Default port, replaced by a "port" setting when one exists.
	 */
	int port = 4444;
	/**
	 * Sessions by id; getSession adds new ones with ids built from the table's size.
	 */
	Hashtable<String, Session> hsession = new Hashtable<>();

	public void set(XML settings)
	{
		// Must run before any message is handled: it creates the Sockets server and wires one
		// SqlAdapter into the Repository and Program, which all handlers share. With no "database"
		// setting, or with "memory", an in-memory H2 database is used.
		this.settings = settings;
		sockets = new Listener.Sockets();
		port = settings.getInteger("port", port);
		String database = settings.getValue("database");
		if (database == null)
			database = "memory";
		if (database.equalsIgnoreCase("memory"))
			database = "H2 sa/null@jdbc:h2:mem:db";
		sqlAdapter = SqlAdapter.getDatabase(database);
		repository = new Repository(sqlAdapter);
		// The adapter gets its types from the repository built on that same adapter, before
		// Program starts using both.
		sqlAdapter.setTypes(repository.getTypes());
		program = new Program(sqlAdapter,repository);
	}
	
	/**
	 * Begin Ecouting
	 */
	public void begin()
	{
		// Settings are reread from settings.xml each time, so a "port" there overrides a port
		// given to begin(int).
		settings = Files.getSettings("settings.xml");
		set (settings);
		sockets.begin(port);
	}
	
	/**
	 * Begin Ecouting
	 */
	public void begin(int port)
	{
		// Example: begin(5000) with settings.xml holding port 6000 listens on 6000; without a port
		// setting it listens on 5000.
		this.port = port;
		begin();
	}
	
	/**
	 * Begin Ecouting, use memory
	 */
	public void beginLocal(int port)
	{
		// An empty settings element leaves every setting at its default, so the database is in
		// memory, while the server listens on the given port.
		XML settings = new XML("settings");
		// argumentos dejados por defecto
		
		set (settings);
		sockets.begin(port);
	}

	/**
	 * Finish and release objects
	 */
	public void stop()
	{
		// The flag is cleared before the server is closed.
		sockets.live = false;
		sockets.close();
	}
	
	/**
	 * Read bytes
	 */
	public byte[] read(Socket s)
	{
		return s.readMessage();
	}

	/**
	 * Write bytes
	 */
	public boolean write(Socket s,byte [] b)
	{
		s.sendMessage(b);
		s.flush();
		return true;
	}

	/**
	 * Write bytes
	 */
	public boolean write(Socket s,String b)
	{
		// String.getBytes without a charset uses the platform default encoding.
		s.sendMessage(b.getBytes());
		s.flush();
		return true;
	}
	
	/**
	 * Write a XML structure
	 */
	public boolean write(Socket s,XML b)
	{
		write(s, b.toString());
		s.flush();
		return true;
	}
	
	/**
	 * Empty hooks for subclasses: process(Socket) calls onMessageReceived and then traceMessage
	 * before dispatching, and writeResponse calls traceResponse before writing.
	 */
	public void traceMessage(XML message)
	{
	}
	
	public void traceResponse(XML message)
	{
	}
	
	public void onMessageReceived(XML message)
	{
		
	}
	
	/**
	 * Override this method for add more processing rules
	 */
	public boolean process(Socket s,XML message)
	{
		// Returns true once a handler has answered; each handler writes its own reply and closes
		// the socket. False means the tag is unknown, which lets process(Socket) send an error and
		// lets an overriding method handle its own tags before or after these.
		if (message.is("check"))
		{
			check(s,message);
			return true;
		}
		if (message.is("writefile"))
		{
			writeFile(s, message);
			return true;
		}
		if (message.is("readfile"))
		{
			readFile(s, message);
			return true;
		}
		if (message.is("directory"))
		{
			readDirectory(s, message);
			return true;
		}
		if (message.is("sql"))
		{
			execSql(s, message);
			return true;
		}
		if (message.is("layout"))
		{
			getLayout(s, message);
			return true;
		}
		if (message.is("keepdatabase"))
		{
			keepDatabase(s, message);
			return true;
		}
		if (message.is("keeprow"))
		{
			keepRow(s, message);
			return true;
		}
		if (message.is("message"))
		{
			execMessage(s, message);
			return true;
		}
		if (message.is("program"))
		{
			execProgram(s, message);
			return true;
		}
		return false;
	}
	
	/**
	 * Read Message Socket and call Process
	 */
	public void process(Socket s)
	{
		// ip and host are added to the message as attributes so handlers, such as execProgram, can
		// read the caller's address.
		InetAddress addr = s.getInetAddress();
		String ip = addr.getHostAddress();
		int p = ip.indexOf("/");
		if (p>=0)
			ip = ip.substring(p);
		String host = addr.getHostName();

		byte[] b = read(s);
		// A null read means no message came; the socket is closed without a reply.
		if (b == null)
		{
			s.close();
			return;
		}
		if (encoded)
			b = xyz.decode(b);
		// new String(b) decodes with the platform default charset.
		String msg = new String(b);
		XML message = XML.parseXML(msg);
		message.setValue("ip",ip);
		message.setValue("host",host);
		String tag = message.getTag();

		onMessageReceived(message);
		traceMessage (message);
		// For an unknown tag, the reply wraps the original message under an error and is also
		// printed to standard error.
		if (process(s,message)) return;
		XML response = new XML ("response");
		response.setValue("error","tag no procesado"+tag);
		response.add(message);
		System.err.println(response.toString());
		writeResponse( s, response);
	}
	
	/**
	 * Write response into socket who wait
	 */
	public void responseOLD(Socket s,XML response)
	{
		Texts.trace("RESPONSE "+response);
		// Converts the reply to UTF-8 bytes when charset differs from UTF-8, passes them through
		// xyz.encode when encoded is set, then writes and closes the socket.
		byte [] bs = response.toString().getBytes();
		if (!charset.equals("UTF-8"))
			try
			{
				bs = response.toString().getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				Logger.getLogger(Listener.class.getName()).log(Level.SEVERE, null, ex);
			}
		if (encoded)
			bs = xyz.encode(bs);
		write(s, bs);
		s.flush();
		s.close();
	}
	
	/** 
	 * get Client Layout
	 */
	public void getLayout (Socket s,XML message)
	{
		String file = message.getValue("name");
		XML layout = getLayout(file);
		// A missing layout still gets a reply: an error response naming the file.
		if (layout == null)
		{
			layout = new XML("response");
			layout.setValue("error", "no layout " + file);
		}
		writeResponse( s, layout);
	}
	
	/** 
	 * get Client Layout
	 */
	public XML getLayout (String name)
	{
		// Example: name "main" reads layouts/main.xml, while "main.xml" is kept as is; a path
		// leaving the layouts folder, such as "../settings", gives null.
		String path = "layouts/"+name;
		if (!path.endsWith("xml"))
			path+=".xml";
		Texts.trace("GETLAYOUT "+path);
		if (!inside(new File("layouts"), new File(path)))
			return null;
		// Includes and styles are expanded before returning, so callers get the resolved tree.
		XML layout = Files.readXML(path);
		if (layout != null)
			checkLayout(layout);
		return layout;
	}
	
	/** 
	 * Replace includes and copys instruccion
	 */
	public void checkLayout (XML xml)
	{
		// An include or copy node is replaced in its parent by the named layout, itself already
		// expanded by getLayout; when that file is not found, the node stays as it is.
		if (xml.is("include")||xml.is("copy"))
		{
			String file = xml.getValue("file");
			XML include = getLayout (file);
			if (include!=null)
				xml = xml.parent.replace(xml, include);
		}
		// A style attribute names another layout whose properties are copied onto this node.
		String style = xml.getValue("style");
		if (style!=null)
		{
			XML xstyle = getLayout(style);
			if (xstyle!=null)
				xml.setProperties(xstyle);
		}
		for (XML child:xml.children())
		{
			checkLayout (child);
		}
	}
	
	public Session getSession(String id)
	{
		// A known id returns its session; any other id, including the "?" default, gets a new
		// session whose id is "s" plus the table size, e.g. "s2" when two sessions exist. The
		// client learns the new id from the session attribute of the reply.
		Session session = hsession.get(id);
		if (session != null)
			return session;
		int last = hsession.size();
		id = "s"+last;
		session = new Session(id);
		hsession.put(id, session);
		return session;
	}
	
	/** 
	 * execute method of Program 
	 */
	
	public void execMessage (Socket s,XML message)
	{
		// Unlike execProgram, the class is named by "application", and the whole message, with its
		// ip and host, becomes the method's argument.
		String name = message.getValue("application");
		String method = message.getValue("method");
		String session_id = message.getValue("session","?");
		Session session = getSession(session_id);
		XML data = message;
		// Only an object that is a RemoteProgram is run; anything else, null included, gets a
		// no-program error.
		Object object = ClassFinder.getCLass(name);
		if (object instanceof RemoteProgram)
		{
			RemoteProgram program = (RemoteProgram) object;
			program.session = session;
			execProgram(s,session,program,method,data);
		}
		else
			noProgram(s, name);
	}
	
	/** 
	 * execute method of Program 
	 */
	
	public void execProgram (Socket s,XML message)
	{
		String name = message.getValue("program");
		String method = message.getValue("method");
		String ip = message.getValue("ip");
		String session_id = message.getValue("session","?");
		Session session = getSession(session_id);
		
		// The first child carries the arguments when present; the caller's ip is copied onto it,
		// since process(Socket) set it only on the outer message.
		XML data = message.firstChild();
		if (data==null)
			data = message;
		data.setValue("ip", ip);
		Object object = ClassFinder.getCLass(name);
		if (object instanceof RemoteProgram)
		{
			RemoteProgram program = (RemoteProgram) object;
			program.session = session;
			execProgram(s,session,program,method,data);
		}
		else
			noProgram(s, name);
	}
	
	/** 
	 * Answer a message whose class is not a RemoteProgram
	 */
	public void noProgram (Socket s,String name)
	{
		XML response = new XML ("response");
		response.setValue("error", "no remote program " + name);
		writeResponse( s, response);
	}
	
	public void execProgram (Socket s,Session session,RemoteProgram program,String method,XML data)
	{
		// The program gets this call's session and the shared settings, adapter and repository
		// before the method is invoked by name with data.
		program.set(session,settings,sqlAdapter,repository);
		Object object = Invocator.invoke(program,method, data);
		XML result = new XML ("result");
		// A result that is not XML is dropped and an empty result element is sent instead; either
		// way the session id goes back so the client can send it next time.
		if (object instanceof XML)
		{
			result = (XML)object;
		}
		result.setValue("session", session.id);
		writeResponse( s, result);
	}
	
	/** 
	 * Execute SQL Sentence 
	 */
	public void execSql (Socket s,XML message)
	{
		boolean commit = message.getBoolean("commit");
		String textsql = message.getValue("text");
		XML data = message.getChild("data");
		if (data==null)
			data = message;
		// The statement runs with the data child, or the message itself, as its values; it is
		// closed before any commit, and a commit happens only when the message asks for one.
		SqlPlain sql = sqlAdapter.prepare(textsql);
		sql.exec(data);
		XML result = sql.getResult();
		Texts.trace("RESULT "+result);
		sql.close();
		if (commit)
			sqlAdapter.commit();
		// The reply echoes the client's session attribute unchanged.
		result.setValue("session", message.getValue("session"));
		writeResponse( s, result);
	}
	
	public void keepDatabase (Socket s,XML message)
	{
		boolean commit = message.getBoolean("commit");
		String table = message.getValue("table");
		// The repository builds the DML for the table, and Program.keepDatabase applies it to the
		// data.
		XML dml = repository.genDML(table);
		XML data = message.getChild("data");
		if (data==null)
			data = message;
		XML result = program.keepDatabase(table, dml, data);
		if (commit)
			sqlAdapter.commit();
		result.setValue("session", message.getValue("session"));
		writeResponse( s, result);
	}
	
	public void keepRow (Socket s,XML message)
	{
		boolean commit = message.getBoolean("commit");
		String table = message.getValue("table");
		XML data = message.getChild("data");
		if (data==null)
			data = message;
		// Same data choice and commit rule as keepDatabase, but without generated DML.
		XML result = program.keepRow(table, data);
		if (commit)
			sqlAdapter.commit();
		result.setValue("session", message.getValue("session"));
		writeResponse( s, result);
	}
	
	/**
	 * Build the response before to write into socket
	 */
	public void writeResponse(Socket s,XML response)
	{
		// Every reply sent here ends the connection, so each socket carries one request and one
		// answer.
		traceResponse(response);
		write(s, response);
		s.flush();
		s.close();
	}
	
	/** 
	 * Command Read Directory
	 */
	public void readDirectory(Socket s,XML message)
	{
		String path = message.getValue("path");
		File dir = new File(path);
		XML response = new XML("response");
		response.setValue("command", "ReadDirectory");
		response.setValue("status", "Ok");
		XML files = response.newChild("files");
		// Only folders under the working directory are listed; otherwise status becomes Error and
		// files stays empty.
		if (inside(new File("."), dir))
			addDirectory(dir, files);
		else
			response.setValue("status", "Error");
		writeResponse(s, response);
	}
	
	/** 
	 * Command Read Directory
	 */
	public void addDirectory(File dir,XML xml)
	{
		// Recurses into each subfolder and retags its node as dir, so the reply holds the whole
		// tree below dir.
		if (dir==null) return;
		xml.setValue("path",dir.getAbsolutePath());
		if (!dir.exists())
			return;
		// listFiles gives null when the path is not a readable directory
		File[] list = dir.listFiles();
		if (list==null)
			return;
		for (File file:list)
		{
			XML child = xml.newChild("file");
			child.setValue("name", file.getName());
			child.setValue("dir", file.isDirectory());
			child.setValue("path", file.getAbsolutePath());
			child.setValue("size", file.length());
			long last = file.lastModified();
			Date date = new Date(last);
			child.setValue("date", date);
			if (file.isDirectory())
			{
				child.setTag("dir");
				addDirectory(file, child);
			}
		}
	}

	/** 
	 * Read File Command Processor
	 */
	public void readFile(Socket s,XML message)
	{
		// Two messages go out: the XML header, then the raw bytes. The bytes are empty when the
		// path is outside the working directory or missing, so got is 0 in those cases.
		String path = message.getValue("path");
		byte[] b = new byte[0];
		File f = new File(path);
		boolean allowed = inside(new File("."), f);
		XML response = new XML("response");
		response.setValue("command", "ReadFile");
		response.setValue("status", allowed ? "Ok" : "Error");
		response.setValue("file", f.getName());
		response.setValue("path", path);
		response.setValue("exists", allowed && f.exists());
		if (allowed && f.exists())
		{
			b = Files.readFile(f);
			response.setValue("size", f.length());
			response.setValue("got", b.length);
		}
		response.setValue("size", f.length());
		response.setValue("got", b.length);
		write(s, response);
		s.flush();
		write(s, b);
		s.flush();
		s.close();
	}
	
	/** 
	 * Check Command Processor
	 */
	public void check(Socket s,XML message)
	{
		XML response = new XML("response");
		// The reply echoes the received message, including the ip and host added on arrival.
		response.add(message);
		response.setValue("status", "Ok");
		write(s, response);
		s.flush();
		s.close();

	}
	
	/** 
	 * Write File Command Processor
	 * This command read last message as file,
	 * response only say that file was write.
	 */
	public void writeFile(Socket s,XML message)
	{
		String path = message.getValue("path");
		// The file content is the next message on the same socket, after the command itself.
		byte [] b = read(s);
		if (encoded && b != null)
			b = xyz.decode(b);
		// no bytes came, or the path lies outside the server's folder: nothing is written
		boolean written = b != null && inside(new File("."), new File(path)) && Files.writeFile(path,b);
		XML response = new XML ("response");
		response.setValue("command","WriteFile");
		response.setValue("status","Ok");
		response.setValue("file", path);
		// size reports the bytes written, or 0 when nothing was written.
		response.setValue("size",written ? b.length : 0);
		response.setValue("status", written ? "OK" : "Error");
		write(s, response);
		s.flush();
		s.close();
	}
	
	/**
	 * Whether the file stands inside the folder, the server's own files being all that messages reach
	 */
	public boolean inside(File folder, File file)
	{
		try
		{
			// Path.startsWith compares whole name elements of the canonical paths, so "layouts2/x"
			// is not inside "layouts", and ".." or links are resolved first. Any IOException
			// counts as outside.
			return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	public static void main(String[] args)
	{
		// Starts with settings.xml from the working directory.
		new Listener().begin();
	}
	
	/**
	 * Virtual Socket Ecouting Server
	 * Implement dispatch(Socket) to really process
	 */
	public class Sockets extends SocketsServer
	{
		@Override
		public void begin(int port)
		{
			// The console starts before listening begins.
			startConsole();
			super.begin(port);
		}
		
		@Override
		public void dispatch(Socket s)
		{
			// Sockets is an inner class, so each accepted socket goes to the enclosing Listener's
			// process.
			Listener.this.process (s);
		}
	}
}
