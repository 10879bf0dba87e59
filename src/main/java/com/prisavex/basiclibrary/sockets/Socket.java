/*
 * Wraps one TCP connection in buffered data streams and offers several wire formats over it:
 * length-prefixed byte messages, Java serialization checked by the OBJECTS filter, modified-UTF
 * strings, newline-terminated reads, and raw reads that drain whatever bytes have arrived. A
 * socket is either connected by host and port or adopted from an accepted connection, and then
 * openStreams builds both streams. The error flag starts true and is cleared only once the streams
 * open; later failures that pass through error(Exception, String) set it again and record the
 * exception. Both peers must use matching read and write methods for each exchange, because the
 * formats cannot be told apart on the wire.
 */
package com.prisavex.basiclibrary.sockets;

import com.prisavex.basiclibrary.Texts;
import com.prisavex.basiclibrary.XML;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Socket extends Texts {
    
    String host = "";
    int port = 0;
    /**
     * Stays null when connecting fails, which is the only thing isValid checks.
     */
    java.net.Socket s = null;
    DataInputStream in;
    DataOutputStream out;
    /**
     * Set before connecting, cleared only after both streams open, and set again by
     * error(Exception, String).
     */
    boolean error;
    /**
     * Last exception recorded by error(Exception, String).
     */
    Exception err = null;
    // objects read from a peer: only those of this library and the plain java.lang and java.util ones
    static final ObjectInputFilter OBJECTS = ObjectInputFilter.Config.createFilter(
            "com.prisavex.basiclibrary.**;java.lang.*;java.util.*;!*");
    

    /**
     * timeout is in milliseconds and is passed to connect, where 0 means wait without limit; each
     * catch branch nulls s, so the object stays invalid and in error.
     */
    public Socket(String host, int port,int timeout) {
        this.host = host;
        this.port = port;
        error = true;
        try {
            s = new java.net.Socket();
            s.connect(new InetSocketAddress(host, port),timeout);
        } catch (SocketTimeoutException e) {
            s = null;
            System.err.println("Error connecting to " + host + " port="
                    + port);
            trace("timeout " + host);
        } catch (IOException ex) {
            s = null;
            System.err.println("Error connecting to " + host + " port="
                    + port);
            Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
          
        } catch (Exception e) {
            System.err.println("Error connecting to " + host + " port="
                    + port);
            s = null;
        }
        // Streams are opened only after a successful connect.
        if (s != null) {
            if (openStreams()) {
                error = false;
            }
        }
    }
    
       /**
        * Timeout 0, so the connect attempt has no time limit.
        */
       public Socket(String host, int port) {
           this(host,port,0);
       }
       
    /**
     * Adopts an already connected socket, such as one accepted by SocketsServer; host and port
     * keep their defaults.
     */
    public Socket(java.net.Socket s){
        this.s=s;
        error=true;
        if(openStreams()) error=false;
    }    
    
    
    public boolean isValid(){
        if(s==null) return false;
        else return true;
    }
    
    /**
     * Exceptions while closing are swallowed.
     */
    public void close(){
        try{
            s.close();
            in.close();
            out.close();
        }catch(Exception e){
           
        }
    }

    public boolean error() {
        return error;
    }

    /**
     * Uses 64 KiB buffers on both sides, so written bytes reach the peer only after a flush;
     * sendMessage, writeObject and sendObject flush, but send, write and sendUTF do not.
     */
    private boolean openStreams() {
        try {
            in = new DataInputStream(new BufferedInputStream(s.getInputStream(),
                    65536));
            out = new DataOutputStream(
                    new BufferedOutputStream(s.getOutputStream(), 65536));
            return true;
        } catch (Exception e) {
            error(e, "open streams");
            return false;
        }
    }

    public boolean flush() {
        try {
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads one frame as written by sendMessage: a 4-byte big-endian length, then that many bytes.
     * It returns null for a length of zero, a negative length, a length over 1073741824 bytes, an
     * early end of stream, or any exception, so an empty message cannot be told apart from a
     * failure.
     */
    public byte[] readMessage() {
        try {
            if (in == null)
                return null;
            int n = in.readInt();
            if (n == 0) {
                return null;
            }
            if (n < 0) {
                return null;
            }
            if (n > (1024 * 1024 * 1024)) {
                return null;
            }
            byte[] b = new byte[n];
            int r;
            int nr=0;
            // A single read may return fewer bytes than asked, so the loop keeps going until n
            // bytes arrive; for n=100000 it might take 65536 bytes and then 34464.
            while (nr < n) {
                r=in.read(b, nr, n - nr);
                if (r < 0) {
                    return null; // the peer closed before the whole message came
                }
                nr += r;
            }
            System.out.println( "n="+n+ " nr="+nr);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

   /**
    * Each call wraps in with a new ObjectInputStream, which first reads a stream header, so the
    * peer must write each object with a fresh ObjectOutputStream, as writeObject does; classes
    * outside the OBJECTS patterns are rejected.
    */
   public Object readObject() {
        if (in == null) return null;
       try {
           ObjectInputStream input = new ObjectInputStream(in);
           input.setObjectInputFilter(OBJECTS);
           return input.readObject();
       } catch (IOException ex) {
           Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
       } catch (ClassNotFoundException ex) {
           Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
       }
        return null;
    }

 /**
  * Flushes out after writing so the object leaves the 64 KiB buffer straight away.
  */
 public void writeObject(Object object) {
     if (out==null){ 
         return;
     }
     try{
         ObjectOutputStream objectOutputStream= new ObjectOutputStream(out);
         objectOutputStream.writeObject(object);
         out.flush();
     } catch (IOException ex) {
           Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
       }
       
}

    /**
     * A null array is sent as length 0, which readMessage returns as null.
     */
    public void sendMessage(byte[] b) {
        try {
            if (b == null)
                b = new byte[0];
            if (out == null)
                return;
            out.writeInt(b.length);
            if (b.length > 0)
                out.write(b);
            out.flush();
        } catch (IOException e) {
            error(e, "send message");
        }
    }

    /**
     * Serializes the XML to memory in the given encoding and sends it as one frame.
     */
    public void sendMessage(XML xml, String encoding) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        xml.toStream(stream, encoding);
        sendMessage(stream.toByteArray());
    }

    /**
     * Sends toString() encoded with the platform default charset.
     */
    public void sendMessage(Object obj) {
        sendMessage(obj.toString());
    }
    
     public void sendMessage(String msg) {
      sendMessage(msg.getBytes());    
    }

    /**
     * Writes the raw bytes with no length prefix and no flush; any exception gives false.
     */
    public boolean send(byte[] b) {
        try {
            out.write(b);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean write(byte[] b) {
        try {
            out.write(b);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean send(String text) {
        return send(text.getBytes());
    }
    
    /**
     * Decodes with the platform default charset.
     */
    public String readString(){
        byte[] b=read();
        if (b == null) return null;
        return new String(b);
    }
    
    // null when the peer closed the connection before sending anything
    public byte[] read() {
        // Blocks for the first byte, then appends whatever available() reports until it reports 0,
        // so the result is the bytes that had arrived by then and not a framed message.
        int n=1;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int first = in.read(); // waits for the first byte, -1 when the peer has closed
            if (first < 0) return null;
            buffer.write(first);
        } catch (IOException ex) {
            Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        while (n>0) {
            n = available();
            if (n == 0) break;
            
            byte[] b = new byte[n];
            try {
                in.read(b);
                buffer.write(b);
            } catch (IOException ex) {
                Logger.getLogger(Socket.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Collects bytes up to a newline (10) or the end of the stream; the newline is dropped, but a
     * preceding carriage return is kept.
     */
    public byte[] readStream() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int b=0;
            while (b>=0) {
                b = in.read();
                if (b < 0)
                    break;
                if (b == 10)
                    break;
                os.write(b);
            }
            return os.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Marks the socket as failed, keeps the exception in err and prints its stack trace to
     * standard output.
     */
    public void error(Exception e, String text) {
        error = true;
        trace(text);
        err = e;
        e.printStackTrace(System.out);
    }

    public InetAddress getInetAddress() {
        return s.getInetAddress();
    }

    /**
     * Text of one readMessage frame in the default charset, or null wherever readMessage gives
     * null.
     */
    public String getString() {
        byte[] b = readMessage();
        if (b == null) return null;
        return new String(b);
    }
    
    public XML getXML(){
      String text=getString();
      if (text == null) return null;
      return XML.parseXML(text);
    }
    
    
    
    /**
     * An IOException is reported as 0, which also ends the loop in read.
     */
    public int available() {
        try{
          return in.available();
        }catch(IOException ex){
           return 0;
        }
        
    }

    /**
     * Reads a string with a 2-byte length prefix in modified UTF-8; on failure it returns null and
     * sets the error flag.
     */
    public String readUTF() {
        String text = null;
        try {
            text = in.readUTF();
        } catch (IOException ex) {
            error(ex, "readUTF");
        }
        return text;
    }

    /**
     * Not flushed, so the peer receives the text only after a later flush.
     */
    public boolean sendUTF(String text) {
        try {
            out.writeUTF(text);
            return true;
        } catch (IOException ex) {
            error(ex, "readUTF");
            return false;
        }
    }

    /**
     * Same framing as readObject, but it catches every exception and records it through error.
     */
    public Object receiveObject() {
        Object obj = null;
        try {
            ObjectInputStream r = new ObjectInputStream(in);
            r.setObjectInputFilter(OBJECTS);
            obj = r.readObject();
        } catch (Exception e) {
            error(e, "read object");
        }
        return obj;
    }

    /**
     * Flushing the ObjectOutputStream also flushes out, so the object is sent at once.
     */
    public boolean sendObject(Object obj) {
        try {
            ObjectOutputStream w = new ObjectOutputStream(out);
            w.writeObject(obj);
            w.flush();
            return true;
        } catch (Exception e) {
            error(e,"write object");
            return false;
        }
    }
}
