/*
 * Older record file that stores XML as text. A 12-byte prefix holds the directory offset (long)
 * and record count (int), and each record is the XML string's bytes appended at the end. commit
 * writes a directory of offset and length pairs after the records and patches the prefix. open
 * reads that directory into vr; addRecord and writeRecord change vr only in memory, so commit must
 * run before close for the next open to find them.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlCallOLD;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataFileOLd {

    String path;
    File f;
    RandomAccessFile rf;
    long head;
    int records;
    Vector<Record> vr = new Vector<Record>();
    
    public DataFileOLd(String path){
        this.path = path;
    }

    public int records() {
        return vr.size();
    }
    
    /**
     * Opens read-only through open(false), then reads records entries of 12 bytes each, an 8-byte
     * offset and a 4-byte size, starting at head.
     */
    public boolean open(){
        boolean b = open(false);
        if (!b) return false;
        try {
            rf.seek(0);
            head = rf.readLong();
            records = rf.readInt();
            rf.seek(head);
            for(int i = 0; i < records; i++){
                long p = rf.readLong(); 
                int size = rf.readInt();
                Record r = new Record(p,size);
                vr.addElement(r);
            }
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
            b = false;
        }
        return b;
    }

    public boolean open(boolean write) {
        String rw = "r";
        if(write){ rw = "rw"; }
        try {
            f = new File(path);
            rf = new RandomAccessFile(f, rw);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs rf opened with open(true); truncates and writes a zeroed 12-byte prefix, so the first
     * record lands at offset 12.
     */
    public void create() {
        try {
            rf.setLength(0);
            rf.seek(0);
            rf.writeLong(0);
            rf.writeInt(0);
            vr.clear();
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public XML getRecord(int n) {
        Record r = vr.elementAt(n);
        try {
            rf.seek(r.pos);
            byte [] b = new byte[r.size];
            rf.read(b);
            String text = new String(b);
            return Texts.parseXML(text);
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * n must already be an index in vr; the new text is appended and the entry redirected, leaving
     * the old bytes unreferenced.
     */
    public void writeRecord(int n, XML x) {
        Record r = null;
        String text = x.toString();
        byte [] b = text.getBytes();
        try {
            rf.seek(rf.length());
            long p = rf.getFilePointer();
            r = new Record(p,b.length);
            vr.setElementAt(r, n);
            rf.seek(p);
            rf.write(b);
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void addRecord(XML x){
        Record r = null;
        String text = x.toString();
        byte [] b = text.getBytes();
        try {
            rf.seek(rf.length());
            long p = rf.getFilePointer();
            r = new Record(p,b.length);
            vr.addElement(r);
            rf.seek(p);
            rf.write(b);
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each commit appends a whole new directory at the current end, and that position becomes
     * head; for two records this adds 24 bytes.
     */
    public void commit(){
    	try{
            rf.seek(rf.length());
            head = rf.getFilePointer(); 
            records = vr.size();
            for(Record r : vr){
                rf.writeLong(r.pos);
                rf.writeInt(r.size);
            }
            rf.seek(0);
            rf.writeLong(head);
            rf.writeInt(records);
        } catch (IOException ex) {
            Logger.getLogger(SqlCallOLD.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    

    public boolean close(){
        try {
            rf.close();
            return true;
    	} catch (IOException ex) {
            return false;
        }
    }

    public class Record{
        long pos;
        int size;
        public Record(long p, int size){
            this.pos = p;
            this.size = size;
        }
    }
}
