/*
 * Stores a sequence of serialized objects in one random-access file. The first 8 bytes hold the
 * offset of a trailing header block, and record bytes are appended after them. A DataFileHeader
 * kept in memory maps each record number and key to an offset and length. Writers open with
 * openOutput, append or overwrite records, and must call close, which serializes the header to the
 * end and patches the offset at position 0. Readers use openInput to load that header and then
 * read by record number. Record bytes are never moved; overwriting or reopening only appends new
 * bytes and redirects the header.
 */
package com.prisavex.basiclibrary;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataFile extends Files implements Serializable{
    /**
     * Directory of each record's offset, length and key; it exists only in memory until close
     * writes it out.
     */
    DataFileHeader header = new DataFileHeader();
    File f;
    RandomAccessFile rf;
    
    public DataFile(String path){
        f = new File(path);
    }

    public DataFile(File f){
        this.f = f;
    }

    public static DataFile openOutput(String path){
        DataFile dataFile = new DataFile(path);
        dataFile.openOutput();
        return dataFile;
    }

    public static DataFile openInput(String path){
        DataFile dataFile = new DataFile(path);
        dataFile.openInput();
        return dataFile;
    }

    /**
     * An existing file keeps its saved header, so later appends land after the old header block
     * and the next close writes a fresh header past them; a missing file is started empty.
     */
    public static DataFile openAppend(String path){
        DataFile dataFile = new DataFile(path);
    	if(! dataFile.f.exists()) { dataFile.openOutput(); return dataFile;}
        dataFile.openInput();
        return dataFile;
    }

    @Override
    public String toString(){
        return f.getName();
    }
    
    public XML getRows() {
        XML r = new XML("rows");
        for (int i = 0; i < records(); i++) {
            XML x = read(i);
            r.add(x);
        }
        return r;
    }

    public static DataFile openTemp() {
        File tmp = new File("tmp");
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        try {
            File f = File.createTempFile("data", "tmp", new File("tmp"));
            DataFile dataFile = new DataFile(f);
            dataFile.openOutput();
            f.deleteOnExit();
            return dataFile;
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    public void openOutput(){
        try {
            // Deleting first makes offsets start fresh; the zero placeholder reserves the first 8
            // bytes for the header offset that close fills in, so the first record starts at
            // offset 8.
            f.delete();
            rf = new RandomAccessFile(f, "rw");
            rf.writeLong(0);  
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
    	}
    }


    /**
     * Opened read-write so records can still be appended or rewritten after loading. The header is
     * read as an int length followed by that many serialized bytes; if they do not deserialize to
     * a DataFileHeader, the empty header is kept.
     */
    public void openInput() {
        try {
            rf = new RandomAccessFile(f, "rw");
            rf.seek(0);
            long d = rf.readLong();  
            rf.seek(d);
            int size = rf.readInt();
            byte[] b = new byte[size];
            rf.read(b);
            Object o = toObject(b);
            if(o instanceof DataFileHeader) {
                header = (DataFileHeader)o;
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
    	}
    }

    public int records(){
        return header.size();
    }

    public void delete() {
        try {
            rf.close();
        }catch(IOException ex) {            
        }
        f.delete();
    }

    public void delete(int n){
        
    }
    
    /**
     * The header must be fully written before its offset is stored at position 0: with records
     * ending at byte 500, a 120-byte header goes in as a length at 500..503 and bytes at 504..623,
     * then 500 is written at position 0.
     */
    public void close() {
        try {
            byte [] b = toBytes(header);            
            rf.seek(rf.length());
            long d = rf.getFilePointer();
            rf.writeInt(b.length);
            rf.write(b);
            rf.seek(0);
            rf.writeLong(d);
            rf.close();
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void write(int n, XML x){
        writeObject(n, "?", x);
    }

    /**
     * A record number at or past records() is appended instead, so writing record 7 into a
     * 3-record file creates record 3. An existing record gets new bytes at the end and its header
     * entry is redirected; the old bytes stay unreferenced.
     */
    public synchronized void writeObject(int n, String key, Object o)  {
        trace("RECORD " + n);
        if(n >= records()) {
            appendObject(key,o);
            return;
        }
        try {
            rf.seek(rf.length());
            long last = rf.getFilePointer();
            byte[] b = toBytes(o);
            rf.write(b);
            header.setDataRecord(n, key, last, b.length);
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
 
    public void append(XML x){
        appendObject("?",x);
    }    

    public void append(Object o){
        appendObject("?",o);
    }    
    
    public void append(BufferedImage o){
        appendObject("?",o);
    }    
    
    public synchronized void appendObject(String key, Object o) {
        try {
            rf.seek(rf.length());
            long last = rf.getFilePointer();
            byte[] b = toBytes(o);
            rf.write(b); 
            header.addDataRecord(key, last, b.length);
        } catch (IOException ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public XML read(int rec){
        if (rec >= records()) { return null;}
        Object read = readObject(rec);
        if (read == null) {
            return null;
        }
        if(read instanceof XML){
            return (XML)read;
        }
        return null;
    }

    public BufferedImage readImage(int n) {
        Object read = readObject(n);
        if(read instanceof BufferedImage) {
            return (BufferedImage)read;
        }
        return null;
    }
    
    /**
     * Any failure, including a record number outside the header, is logged and yields null; the
     * buffer length comes from the header, so exactly one stored object is read.
     */
    public synchronized Object readObject(int rec){
        try {
            rf.seek(header.getDir(rec));
            byte[] b = new byte[ header.getSize(rec)];
            rf.read(b);
            return toObject(b);
        } catch (Exception ex) {
            Logger.getLogger(DataFile.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static void main(String [] arg) {
        XML xml = Texts.readXML( "gordo.xml");
        
        long a = System.currentTimeMillis();
        DataFile dataFile = DataFile.openOutput("gordo.dat");
        dataFile.append(xml);
        for(XML x: xml.children()) {
            String key = x.getValue("name");
            dataFile.appendObject(key, x);
        }
        dataFile.close();
        
        dataFile = DataFile.openInput("gordo.dat");
        trace("RECOEDS " + dataFile.records());
        for(int i = 0 ; i < dataFile.records(); i++){
            XML x  = dataFile.read(i);
            trace("XML" + x);
        }
        dataFile.close();
        
        long b = System.currentTimeMillis() - a;
        trace("time " + b);
        
        Files.writeObject("gordo.obj", xml);
        a = System.currentTimeMillis();
        Object obj = Files.readObject("gordo.obj");
        if(obj instanceof XML){
            XML x = (XML)obj;
        }
        trace("OBJ time" + (System.currentTimeMillis() - a));
        
        a = System.currentTimeMillis();
        Texts.readXML("gordo.xml");
        trace("XML time" + (System.currentTimeMillis() - a));
    }
}
