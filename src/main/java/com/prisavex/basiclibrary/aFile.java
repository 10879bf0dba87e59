/*
 * Wraps one path as a java.io.File plus three optional handles: a line reader, a character writer
 * and a random-access file, each opened by its own open method and released together by close. The
 * record methods keep a vector of offset and length pairs into the random-access file, and new
 * text is always written at the current end of the file. The xml methods use search, seek and read
 * on the random-access file to find every bracketed tag with its byte offsets, then build an XML
 * tree from that list. Static helpers list, filter, search, measure and rewrite directory
 * contents, and main dispatches to them by its first argument.
 */
package com.prisavex.basiclibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.Vector;

public class aFile extends Texts {
/**
 * Stays null after the no-argument constructor, so readAllBytes, openReader, open and deleting a
 * directory need the one-argument constructor.
 */
String path;
File f;

/**
 * Set by open or openTemp; the record, xml, search, seek and copy methods all read or write
 * through it.
 */
RandomAccessFile rf;
/**
 * Set only by openReader and read only by readLine.
 */
LineNumberReader lr;
/**
 * Set only by openWriter and used by write(String), flush and append(String).
 */
FileWriter fout;
/**
 * Each Record's p is a byte offset in rf and its size a length; a record's number is its index
 * here, so removing one shifts all later numbers down by one.
 */
Vector <Record> map = new Vector<Record>();

/**
* Construct the object just with the current directory
*/
public aFile() {
 f = new File(".");
}

/**
 * Construct the object
 * @param path Directory and file 
 */
public aFile(String path) {
 this.path = path;
 f = new File(path);
}

/**
 * Read the file
 * @return file contents, or null on error
 */
public byte[] readAllBytes() {
 try {
  FileInputStream  in = new FileInputStream(path);
  long length = f.length();
  // The buffer is sized from the length on disk when the method is called.
  byte [] b = new byte[(int)length];
  
  int nb = b.length;
  int nr = 0, nc;
  // A single read may return fewer bytes than asked, so the loop keeps filling from offset nr into
  // the remaining nb-nr slots.
  while ( nr<length ) {
    nc = in.read(b,nr,nb-nr);
    nr+=nc;
    } 
  in.close();
  return b;
  }
 catch (IOException e) {
  e.printStackTrace();
  return null;
  
 }
}

public String readAll() {
 byte[] b = readAllBytes();
 if ( b == null ) return null;
 // Bytes are decoded with the platform default charset.
 return new String(b);
}
/**
 * Length
 * @return file length
 */
public long length() {
 return f.length();
}
  


/**
 * Create the directories of the path
 */
public void create() {
 // mkdirs treats the whole path as directories, so for a/b/c.txt it also makes c.txt a directory.
 try { f.mkdirs(); }
 catch (Exception e) {}
}

/**
 * Deletes children before the directory itself because File.delete does not remove a non-empty
 * directory.
 */
public static void deleteDirectory(String path) {
 File f = new File(path);
 String [] file = f.list();
 for ( int i=0; i<file.length; i++ ) {
  File fd = new File(path + "/" + file[i] );
  // Recursing first empties the subdirectory so the fd.delete below it can succeed.
  if ( fd.isDirectory() )
   deleteDirectory(fd.getAbsolutePath());
  fd.delete();
  }
 f.delete();
}
/**
 * Delete file or directory
 */
public void delete() {
 if ( f.isDirectory() ) {
  deleteDirectory(path);
  return;
  }
 f.delete();
}

/**
 * Open a  reader to read lines
 * @return true if opened
 */
public boolean openReader() {
 try {
  // Rebuilds f from path, which replaces a temp file chosen by openTemp.
  f = new File(path);
  lr = new LineNumberReader(new FileReader(f) );
  }
 catch (Exception e) { return false; }
return true;
}


/**
 * Open a writer to overwrite the file
 * @return true if opened
 */
public boolean openWriter() {
 return openWriter(false);
}

/**
 * Open a  writer to write a file
 * @param append
 * @return true if opened
 */
public boolean openWriter(boolean append) {
 try {
  if ( append ) {
   // When the file does not exist yet, append is turned off and the writer starts a new file.
   if ( ! f.exists() ) append = false;
   }
  fout = new FileWriter(f,append);
  }
 catch (Exception e) { e.printStackTrace(); return false;  }
 return true;
}

public boolean openTemp(String prefix) {
 String rw="rw";
 try {
  // With a null suffix createTempFile uses ".tmp"; path is not updated, so open and openReader
  // still refer to the old path.
  f = File.createTempFile(prefix,null);
  f.deleteOnExit();
  rf = new RandomAccessFile(f,rw);
  }
 catch (Exception e) { return false; }
return true;
}
  /**
 * Open f for random access
 * @param write
 * @return true if opened
 */
public boolean open(boolean write) {
 String rw="rw";
 // In "r" mode any write through rf throws, and the write methods catch it.
 if ( write == false ) rw = "r";
 try {
  f = new File(path);
  rf = new RandomAccessFile(f,rw);
  }
 catch (Exception e) { return false; }
return true;
}

/**
 * Copies bytes from offset from up to to of rf into newfile in chunks of at most 100000 bytes; for
 * 0 to 250000 the chunks are 100000, 100000 and 50000.
 */
public void copy(String newfile,long from,long to) {
 try {
  File fn = new File(newfile);
  // A "rw" RandomAccessFile does not truncate, so deleting first keeps old bytes from trailing the
  // copy.
  fn.delete();
  RandomAccessFile rn = new RandomAccessFile(fn,"rw");
  long read = 0, length = to-from;
  int n = 100000;
  rf.seek(from);
  while ( read<length ) {
   if ( read + n > length ) n = (int)(length-read);
   byte [] b = new byte[n];
   int nr = rf.read(b);
   rn.write(b,0,nr);
   read+=nr;
   }
  rn.close();
  }
 catch (Exception e) { e.printStackTrace(); }
}



/**
 * Opens in append mode, writes, and closes in one call.
 */
public static void append(String file,String text) {
 aFile f = new aFile(file);
 f.openWriter(true);
 f.write(text);
 f.close();
}

/**
 * append
 * @param file
 */
public void append(String file) {
 // Streams another file's bytes through fout in 10000-byte blocks, so openWriter must have been
 // called first.
 try {
  File f = new File(file);
  FileInputStream  in = new FileInputStream(file);
  long length = f.length();
  
  int nb = 10000;
  
  int nr=0,nc;
  while ( nr<length ) {
    // The last block shrinks to the remainder; 25000 bytes are read as 10000, 10000 and 5000.
    if ( nb > (length-nr) )   nb = (int)(length-nr);
    byte [] b = new byte[nb];
    nc = in.read(b,0,nb);
    write(new String(b));
    nr+=nc;
    } 
 
  in.close();
  }
 catch (IOException e) {
  e.printStackTrace();
 }
}


//*******************************************************************************
//**************************** records
//*******************************************************************************
 
public void clear() {
 // Empties only the index; bytes already in the file stay.
 map.removeAllElements();
}


public int records() {
 return map.size();
}

public String get(int n) {
// A number at or past records() gives null; otherwise the record's size in bytes is read from its
// offset.
if ( n < map.size() ) {
 Record record = map.elementAt(n);
 seek(record.p);
 byte [] b = read(record.size);
 return new String(b);
 }
return null;
}
/**
 * @desc Remplace a string
 * @param n
 * @param s
 */
public void replace(int n,String s) {
 put(n,s);
}
/**
 * @desc write a string at the end of the file and point record n to it
 * @param n
 * @param s
 */
public void put(int n,String s) {
 // Never overwrites in place: the string goes to the current end of the file and the record is
 // repointed, leaving the old bytes unreferenced.
 Record rec = map.elementAt(n);
 long end = f.length();
 rec.p = end;
 rec.size = s.length();
 write(end,s);
}
/**
 * @desc delete a string
 * @param r
 */
public void delete(int r) {
 // Drops only the index entry; the stored bytes remain in the file.
 Record rec = map.elementAt(r);
 map.remove(rec);
}

/**
 * The new record's number is the records() value from before the call.
 */
public void add(String s) {
 Record rec = new Record();
 long end = f.length();
 rec.p = end;
 rec.size = s.length();
 map.add(rec);
 write(end,s);
}  

public void flush() {
 try {
  fout.flush();
  }
 catch (Exception e) { e.printStackTrace(); }

}

public void write(String s) {
try {
 fout.write(s);
 }
catch (Exception e) {  e.printStackTrace(); }
}

 public void write(long p,String s) {
 seek(p);
 // getBytes encodes with the platform default charset.
 try { rf.write(s.getBytes()); }
 catch (Exception e) { e.printStackTrace(); }
 }
 
/**
 * Writes at rf's current position; errors are ignored.
 */
public void write(byte [] b) {
 try { rf.write(b); }
 catch (Exception e) {  }
}

public String readLine() {
 String s = null;
 try {
  // Returns null at end of file or on any error; needs openReader first.
  s = lr.readLine();
  }
 catch (Exception e) { return null;  }
 return s;
}

public byte [] read(int length) {
 byte [] b = new byte[length];
 try {
  // Uses one read call, so when fewer bytes are available the tail of the array stays zero.
  rf.read(b);
  }
 catch (Exception e) { return null;  }
return b; 
}

/**
 * Returns true when each byte of a equals b's byte at the same index; b may be longer, so a={1,2}
 * and b={1,2,3} match.
 */
public boolean compare(byte [] a,byte [] b,int offset,int length) {
 for (int i=0; i<a.length; i++ ) {
  if ( b.length<=i ) return false;
  if ( a[i] > b[i] ) return false;
  if ( a[i] < b[i] ) return false;
  }
 return true; 
}


// ****************************************************************
//                                  X M L 
// ****************************************************************

public static XML xml(String path) {
 aFile f = new aFile(path);
 // Opened read-only, since parsing only seeks and reads.
 f.open(false);
 XML xml = f.xml();
 f.close();
return xml; 
}

/**
 * XML
 * Read all xml data
 * @return the root XML
 */
public XML xml() {
 XML xml = new XML(".");
 tag first = null,t;
 // A stack of open tags: an opening tag becomes a child of the top entry and is pushed, and a
 // closing tag pops the top.
 Vector <tag> vtag = new Vector<tag>();
 long p=0, pz;
 while ( p >= 0 ) {
  p= search("<",p);
  // When no "<" remains, p is -1 and continue re-tests the loop condition, which ends the scan.
  if ( p < 0 ) continue;
  pz = search(">",p);
  seek(p);
  // The span runs from "<" through ">" inclusive; "<a>" at p=10 has pz=12, l=3 and key "a", while
  // a tag with attributes keeps them inside key.
  int l = (int)(pz + 1 - p);
  byte [] b = read(l);
  String text = new String(b);
  String key = text.substring(1,l-1);
  if ( key.indexOf("/")==0 ) {
   String last = key.substring(1);
   tag parent = vtag.lastElement();
   if ( ! parent.key.equals(last) ) {
   	}
   // pz records the offset of the closing tag's "<", which marks the end of the element's content.
   parent.pz = p;
   p= pz;
   vtag.remove(vtag.lastElement());
   continue;
   }
  t = new tag(key,p);
  // Only tags reachable from the first opened tag are converted in the second pass.
  if ( first == null ) first = t;
  if ( vtag.size() > 0 ){
   t.parent = vtag.lastElement(); 
   t.parent.addChild(t);
   }
  vtag.addElement(t);
  p= pz;
  }
 xml.tag = first.key;
 xml(xml,first);
return xml;
}

 /**
 * XML
 * Read the properties and children of a tag into xml
 */
public void xml(XML xml,tag t) {
 // Content starts just past the opening tag's ">", and ends at the first child's "<" or, without
 // children, at the closing tag's "<"; for "<a>x = 1</a>" this reads bytes 3 to 8.
 long pp = t.p + t.key.length() + 2, ppz= t.pz;
 if ( t.child.length > 0 ) ppz = t.child[0].p; // first child
 int l = (int)(ppz-pp);
 seek(pp);
 byte [] b = read(l);
 String props = new String(b);
 String [] word = words(props);
 if ( word != null )
  for ( int i=0; i<word.length; i+=3 ) {
   String value = stripQuotes(word[i+2]);
   xml.setValue(word[i],fromXML(value));
   }

 for ( int i=0; i<t.child.length; i++ ) {
  XML child = xml.newChild(t.child[i].key);
  xml(child,t.child[i]); // recursive
  }
}
 
//********************************************************************************
//********************* Search *****************************************
//*************************************************************************************

public long search(String what,long p) {
 // Scans rf in windows of up to 4096 bytes and returns the offset of the first match at or after
 // p, or -1.
 int l=4096;
 long length = f.length();
 while ( p<length ) {
 long np = seek(p);
 if ( np < 0 ) return -1;
 if ( p+l > length ) l = (int)(length-p);
 byte [] br = read(l);
 if ( br == null ) return -1;
 String s = new String(br);
 int ps = s.indexOf(what);
 if ( ps >=0 ) return p+ps;
 // A miss in a window that reaches the end of the file means no match remains.
 if ( length == p+l ) return -1;
 p = p + l-what.length(); // overlap blocks so a match across the boundary is found
 if ( p+l > length ) {
  l = (int)(length-p);
  }
 }
return -1;
}
 
//**************************************************************************
//******************************* File Pointer *************************************
//*************************************************************************************

public long end() { try { return rf.getFilePointer(); } catch(Exception e) { return -1; } }
/**
 * Like end, returns rf's current position rather than its length, or -1 when rf is not open.
 */
public long pointer() { try { return rf.getFilePointer(); } catch(Exception e) { return -1; } }
/**
 * Returns the position after seeking, or -1 when rf is not open or the seek fails.
 */
public long seek(long p) { 
 long end = -1;
 try {  
  rf.seek(p);
  end = rf.getFilePointer();
  }
 catch (Exception e) {  return -1; }
return end;
}

//******************************************************************************************
//************************************ Close f **********************************************************
//*****************************************************************************************
public void close() {
 try {
  if ( lr != null ) lr.close();
  if ( fout != null ) fout.close();
  if ( rf != null ) rf.close();
  // Clearing the handles lets the same object be opened again.
  lr = null; fout = null; rf = null;
 } catch ( Exception e) { e.printStackTrace(); }
}
//******************************************************************************************
//************************************ Files ******************************************************
//*****************************************************************************************
public String [] dirs() {
 String [] fl = f.list();
 for ( int i=0; i<fl.length; i++ ) {
  File d = new File(fl[i]);
  if ( d.isDirectory() == false ) continue;
  }
return fl;
}

public String [] files() {
 return f.list();
}
/**
 * Get the files matching a filter
 * @param filter
 * @return matching file names
 */
public String[]files(String filter) {
 // Directories are excluded.
 return files(filter,false); // file only
}

public String[] VectorToArray(Vector v) {
return new String[v.size()];
}

public String[] vectorToArray(Vector<String>vf) {
 String [] string = new String[vf.size()];
 int i=0;
 for ( String text : vf ) {
  string[i++]=text;
 }
return string; 
}
/**
 * Return the names matching the pattern, directories included if dir is true
 * @param pattern
 * @param dir
 * @return matching names
 */
public String[] files(String pattern,boolean dir) {
 // Names are matched case-insensitively by the inner filter, and directories are then dropped
 // unless dir is true.
 filter flt = new filter(path,pattern);


 Vector<String> vf = new Vector<String>();
 File [] file = f.listFiles(flt);
 for ( int i=0; i<file.length; i++ ) {
  if ( dir == false && file[i].isDirectory() ) continue;
  vf.addElement(file[i].getName());
  }
return vectorToArray(vf);
}



/**
 * Lowercases the pattern, turns each "*" into a space to split it into words, and records where
 * the first star sits.
 */
public class filter implements FilenameFilter {
 String dir;
 String filter;
 String [] word=new String[0];
 boolean both = false, left=false, right=false, middle=false;
 int count = 0;
 public filter(String dir,String flt) {
 this.dir = dir;
 this.filter = flt.toLowerCase();
 count = count(filter,"*");
 // For "a*b" the first star is at 1 and the pattern does not end with one, so middle is set and
 // the words are "a" and "b".
 int p = filter.indexOf("*");
 if  ( p==0 && filter.endsWith("*") )  both=true;
 else if ( p == 0 )  left=true;
 else if ( filter.endsWith("*") )  right=true;
 else if ( p > 0 )  middle=true;


 filter = replace(filter,"*"," ");
 word = split(filter," ");
 filter = filter.trim();
 
 // When split yields null, the trimmed pattern becomes the only word.
 if ( word == null ) {
  word = new String[1];
  word[0]=filter;
  }
 for ( int i=0; i<word.length; i++ ) word[i]=word[i].trim();
 }

public boolean accept(File dir,String name) {
 if ( filter.equals("") ) return true;
 if ( filter.equals("*") ) return true;
 name =name.toLowerCase();
 // A name containing the trimmed pattern passes at once; for "*.*" that pattern is ".", so any
 // name with a dot is accepted.
 if ( name.indexOf(filter) >= 0 ) return true;

 if ( left && name.indexOf(word[0]) == 0 ) return true;
 if ( right && name.endsWith(word[0]) == true ) return true;
 if ( both && name.indexOf(word[0]) >= 0 ) return true;
 if ( middle && name.indexOf(word[0])== 0 && name.endsWith(word[1])== true  ) return true;
 // With any star in the pattern, the fallback requires every word to appear somewhere in the name.
 if ( count > 0  ) {
  for ( int i=0; i<word.length; i++ ) {
   if ( name.indexOf(word[i])<0 ) return false;
  }
  return true;
 }
return false;
}
}




public void rename(String newname) {
 File nf = new File(newname);
 // The result of renameTo is not checked, and f and path keep the old name.
 f.renameTo(nf);
}

//******************************************************************************************
//***************************************** Replace *******************************************
//***********************************************************************************************

public static int replace(String path,final String type,String a,String b) {
 // Works only on the entries directly under path whose names contain type; returns how many files
 // were rewritten.
 trace("replace path="+path+" type="+type+" old="+a+" new="+b);
 int nf = 0;
 aFile file = new aFile(path); 
 String [] files = file.files();


for ( int i=0; i<files.length; i++ ) {
 trace(files[i]);
 if (  files[i].indexOf(type) < 0 ) continue;

 aFile f = new aFile(file.f.getAbsolutePath()+"/"+files[i]);

 if ( f.f.isDirectory() ) continue;
 // The test runs on the whole absolute path, not only the file name.
 if ( f.path.indexOf(a) >= 0 ) {
  f.path = replace(f.path,a,b);
  f.f.renameTo( new File(f.path) ); 
  // A new object makes f and path both refer to the renamed file.
  f = new aFile(f.path); // path changed
  }

 trace(f.f.getAbsolutePath());
 String text = f.readAll();
 if ( text.indexOf(a) < 0 ) continue; // no replace
 StringBuffer sb = new StringBuffer();
 int p=0, pa = p;

 // pa marks where unread text starts; "xaxa" with a="a" and b="b" appends "x","b","x","b", then
 // the empty tail, giving "xbxb".
 while ( p >= 0 ) {
  pa = p;
  p = text.indexOf(a,p);
  if ( p < 0 ) continue;
  sb.append(text.substring(pa,p));
  sb.append(b);
  p = p + a.length();
 }
 
 sb.append(text.substring(pa));

 // Overwrites the file with the rebuilt text.
 f.openWriter();
 f.write(sb.toString());
 f.close();
 nf ++;
} 
return nf;
}
//*******************************************************************************************************
//****************************************************************************************************** 
public static void dir(String dir,int level) {
 // Prints each directory indented by its depth and recurses into subdirectories only.
 File d = new File(dir);
 trace(""+level+" "+blanks(level)+d.getAbsolutePath());
 String [] file = d.list();
 if ( file == null ) return;
 for ( int i=0; i<file.length; i++ ) {
  File f = new File(d.getAbsolutePath()+"/"+file[i]);
  if ( f.isDirectory() == false ) continue;
  dir(f.getAbsolutePath(),level+1);
 }



}  

public static void find(String org,String ext) {
 File dir = new File(org);
 File [] file = dir.listFiles();
 if ( file == null ) return;
 for ( int i=0; i<file.length; i++ ) {
  if ( file[i].isDirectory() ) find(file[i].getAbsolutePath(),ext);
  else {
   String name = file[i].getAbsolutePath().toLowerCase();
   // The path is lowercased before the test, so ext must be lowercase to match.
   if ( name.endsWith(ext) )
    trace(name+" "+file[i].length());
  }
 }
}

public static long tree (String dir) {
 File d = new File(dir);
 return tree(d);
}

/**
 * Returns the total bytes of all files below dir; each directory whose total exceeds 500 MiB is
 * traced, so nested large directories each print a line.
 */
public static long tree (File dir) {
 File [] file = dir.listFiles();
 if ( file == null ) return 0;
 long size = 0;

 for ( int i=0; i<file.length; i++ ) { 
  if ( file[i].isDirectory() )  size += tree( file[i] );
  else size += file[i].length();
  }
  double v = size;
  // Converts bytes to MiB, so 629145600 bytes becomes 600.
  v /= (1024.0*1024.0);
  String fmt = numberFormat(v,"###.###.##0,00");
  if ( v > 500 )  aFile.trace(dir+" >500 "+fmt.trim());

return size;
}

public static void filter(String dir,String exp) {
 aFile f = new aFile(dir);
 String [] file = f.files(exp);
 for ( int i=0; i<file.length; i++ ) trace(file[i]);
}
  
public class Record {
/**
 * Byte offset in rf; size is the length put or add stored.
 */
long p;
int size;
}

public class tag {
String key;
tag parent=null;
tag [] child = new tag[0];
/**
 * p is the offset of the opening "<"; pz stays 0 until the matching closing tag is seen.
 */
long p,pz=0;

public tag(String key,long p) {
 this.key=key;
 this.p=p;
}

public void addChild(tag ch) {
 // Grows the array by one and copies, so children stay in document order.
 tag [] n = new  tag[child.length+1];
 for ( int i=0; i<child.length; i++ ) n[i] = child[i];
 n[child.length]=ch;
 this.child=n;
}

public String toString() {
 String par = "";
 if ( parent != null ) par = parent.key;
 return key+" p="+p+" z="+pz+" parent="+par;
}



}


public static void main(String [] args) {
 // args[0] must be present; commands are tested in sequence, and only "xml" returns early.
 if ( args[0].equals("xml") ) {
   long ini  = System.currentTimeMillis();
   xml(args[1]);
   long end = System.currentTimeMillis()-ini;
   trace(" time="+end);
   return;
   }
 if ( args[0].equals("replace") ) {
    trace("replace path  type org new");
 	replace(args[1],args[2],args[3],args[4]);
   }
 if ( args[0].equals("files") ) {
    aFile f = new aFile(args[1]);
	String [] file = f.files("*.*");
	for ( int i=0; i<file.length; i++ ) {
	 trace(file[i]);
	}
   }
 
 if ( args[0].equals("tree") )tree(args[1]);
 if ( args[0].equals("filter") )filter(args[1],args[2]);
 if ( args[0].equals("dir") )dir(args[1],0);
 if ( args[0].equals("find") )find(args[1],args[2]);
 }
}
