/*
 * Keeps the in-memory directory of a record file: an ordered list where index n describes record
 * n's byte offset, length and key, plus a map from key to entry; both are serialized together with
 * the header.
 */
package com.prisavex.basiclibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataFileHeader extends Texts implements Serializable {
    ArrayList<DataRecord> records = new ArrayList<DataRecord>();
    HashMap<String,DataRecord> map = new HashMap<String,DataRecord>();
    
    public int size(){
        return records.size();
    }
    
    public String [] getKeys() {
        String [] lines = new String[records.size()];
        for(int i = 0; i < records.size(); i++){
            DataRecord r = records.get(i);
            lines[i] = r.key;
        }
        return sortString(lines);
    } 
    
    /**
     * Later records shift down one index; entries keyed null or "?" are left in the map.
     */
    public void delete(int n) {
        DataRecord r = records.get(n);
        String key = r.key;
        records.remove(n);
        if(key == null || key.equals("?")) {
            return;
        } 
        map.remove(key);
    }
    
    public int records() {
        return records.size();
    }
    
    public void clear(){
        records.clear();
        map.clear();
    }
    
    public long getDir(int n){
        DataRecord r = records.get(n);
        return r.d;
    }
    
    public int getSize(int n){
        DataRecord r = records.get(n);
        return r.size;
    }
    
    /**
     * The map is updated for every key including "?", and a repeated key maps to the newest entry
     * while the list keeps both.
     */
    public void addDataRecord(String key, long d, int size){
        DataRecord r = new DataRecord(key,d, size);
        records.add(r);
        map.put(key, r);
    }
    
    /**
     * The map is not touched; since it holds the same DataRecord object, a lookup by the old key
     * sees the new offset and size.
     */
    public void setDataRecord(int n, String key, long d, int size) {
        DataRecord r = records.get(n);
        r.key = key;
        r.d = d;
        r.size = size;
    }
    
    public class DataRecord implements Serializable {
        long d;
        int size;
        String key = "?";
        
        public DataRecord(long d, int size){
            this.d = d;
            this.size = size;
        }

        public DataRecord(String key, long d, int size) {
            this.d = d;
            this.size = size;
            this.key =key;
        }
    }
}
