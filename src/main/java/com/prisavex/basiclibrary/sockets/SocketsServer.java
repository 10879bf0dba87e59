/*
 * Runs a TCP server, optionally over TLS, for subclasses to build on. open binds a ServerSocket
 * and starts a SocketListener thread that accepts connections; each connection gets its own
 * SocketProcessor thread, which wraps it in a Socket and calls dispatch(Socket) and then check,
 * both empty hooks here. The shared live flag keeps the accept loop running; close clears it and
 * closes the server socket, which ends the blocking accept. An optional console thread reads
 * commands from standard input and calls methods by name through reflection.
 */
package com.prisavex.basiclibrary.sockets;

import com.prisavex.basiclibrary.Texts;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class SocketsServer extends Texts {

    /**
     * Port handed to ServerSocket; set by the constructor, begin(int) or open(int).
     */
    public int port = -1;
    ServerSocket ss;
    int cerror = 0;
    SocketListener lsnr;
    /**
     * Accept-loop flag, cleared by close and by bye.
     */
    public boolean live = true;
    /**
     * Default SSL factory, used only by open(true).
     */
    ServerSocketFactory ssl = SSLServerSocketFactory.getDefault();
    console console;

    public SocketsServer() {
        ss = null;
    }

    public SocketsServer(int port) {
        this.port = port;
        ss = null;
    }

    public void error(String txt, Exception e) {
        trace(txt + e);
        e.printStackTrace();
    }

    public void begin(int port) {
        this.port = port;
        begin();
    }

    public void begin() {
        open();
    }

    public void startConsole() {
        console = new console(this);
        console.start();
    }

    public void open(int port) {
        this.port = port;
        open();
    }

    public void open() {
        try {
            // Allows up to 500 pending connections in the backlog.
            ss = new ServerSocket(port, 500);
            lsnr = new SocketListener();
            lsnr.start();
            trace(this.getClass().getName() + " listening port=" + port);
        } catch (Exception e) {
            error("open server socket ", e);
        }
    }

    public void open(boolean secure) {
        if (!secure) {
            open();
            return;
        }
        try {
            // Uses the factory's default backlog and, unlike open(), writes no trace.
            ss = ssl.createServerSocket(port);
            lsnr = new SocketListener();
            lsnr.start();
        } catch (Exception e) {
            error("open server socket ", e);
        }
    }

    public void bye() {
        live = false;
        close();
    }

    public boolean isAlive() {
        return live;
    }

    /**
     * While live, an accept failure is reported and the loop continues; once close has run, accept
     * throws, live is false and the exception passes silently.
     */
    class SocketListener extends Thread {

        public void run() {
            while (live) {
                try {
                    java.net.Socket s = ss.accept();
                    SocketProcessor sp = new SocketProcessor(s);
                    sp.start();
                } catch (Exception e) {
                    if (live) {
                        error("accept socket ", e);
                    }
                }
            }
            // Calls close again; it returns early if the socket is already closed.
            close();
        }
    }

    public void quit() {
        bye();
        // Ends the whole JVM after closing the server socket.
        System.exit(0);
    }

    public void database(String command) {
        // use it to override
    }

    public boolean save() {
        //use it to override
        return false;
    }

    public void close() {
        live = false;
        // A second call, from bye or from the listener, does nothing once the socket is closed.
        if (ss.isClosed()) {
            return;
        }
        try {
            ss.close();
        } catch (SocketException e) {

        } catch (Exception e) {
            error("close socket", e);
        }
    }

    /**
     * One thread per accepted connection, with no pool or limit.
     */
    class SocketProcessor extends Thread {

        java.net.Socket sc;

        public SocketProcessor(java.net.Socket sc) {
            this.sc = sc;
        }

        public void run() {
            dispatch(sc);
        }
    }

    /**
     * Wraps the connection, skips it if already closed, then runs the dispatch(Socket) override
     * and the check hook; the connection is not closed here.
     */
    public void dispatch(java.net.Socket sc) {
        Socket socket = new Socket(sc);
        if (sc.isClosed()) {
            return;
        }
        dispatch(socket);
        check();
    }

    public void check() {
    }

    public void dispatch(Socket socket) {
        trace("DISPATCH ");
    }

    /**
     * Finds a public method named id on the runtime class that takes no arguments when param is
     * null or one String otherwise, and calls it on this. For example, invoke("save", null) calls
     * save() and returns Boolean.FALSE. Lookup and call failures are logged and give null.
     */
    public Object invoke(String id, String param) {
        try {
            trace("invoking " + id);

            Class[] argTypes = null;
            if (param != null) {
                argTypes = new Class[1];
                argTypes[0] = param.getClass();
            }

            Method met = getClass().getMethod(id, argTypes);
            try {
                Object[] o = null;

                if (param != null) {
                    o = new Object[1];
                    o[0] = param;
                }
                Object result = met.invoke(this, o);

                trace("INVOKED " + id);
                return result;
            } catch (IllegalAccessException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (InvocationTargetException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (SecurityException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Command loop over standard input; the prompt is the server's class name.
     */
    public class console extends Thread {

        SocketsServer ss;
        String prompt;

        public console(SocketsServer ss) {
            this.ss = ss;
            prompt = ss.getClass().getName();
        }

        public void run() {
            try {
                LineNumberReader reader
                        = new LineNumberReader(new InputStreamReader(System.in));
                String command = "";
                while (command != null) {
                    System.out.print(prompt + "> ");
                    command = reader.readLine();
                    // readLine gives null at the end of input; continue re-tests the loop
                    // condition, which then ends the loop.
                    if (command == null) {
                        continue;
                    }
                    // Exits without calling bye or close.
                    if (command.equalsIgnoreCase("quit")) {
                        System.exit(0);
                    }
                    if (command.equals("?")) {
                        Method[] methods = ss.getClass().getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.isAccessible() == true) {
                                Texts.trace(method.getName() + " " + method.getReturnType());
                            }
                        }
                        continue;
                    }
                    // A single word is passed whole as the command; with more words, the first is
                    // the method name and the rest become String parameters.
                    String[] word = Texts.words(command);
                    if (word.length == 1) {
                        invoke(command);
                        continue;
                    }
                    if (word.length > 1) {
                        Object[] params = new String[word.length - 1];
                        for (int i = 1; i < word.length; i++) {
                            params[i - 1] = word[i];
                        }
                        invoke(word[0], params);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a server with the port left at its default and traces the port.
     */
    public static void mainExample(String args[]) {
        trace("SERVERSOCKET ");
        SocketsServer srv = new SocketsServer();
        srv.begin();
        trace("SERVER LISTENING port :" + srv.port);
    }
}
