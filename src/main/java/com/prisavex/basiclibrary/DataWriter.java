/*
 * Builds a paged document: newPage starts a page element, write adds copies of elements to it, and
 * each finished page is appended as one record of a DataFile. It also loads layout XML from files,
 * resolving style and copy references, and has helpers that size, align and fill elements. Call
 * open first, newPage before any write, and finish before close so the last page is stored.
 */
package com.prisavex.basiclibrary;

public class DataWriter extends Texts {
    DataFile dataFile;
    XML page = null;
    int dx = 0;
    int dy = 0;
    
    public DataWriter(){}
    
    public void open() {
        dataFile = DataFile.openTemp();
    }

    public void open(String file) {
        dataFile = new DataFile(file);
        open(dataFile);
    }    
    
    public void open(DataFile dataFile){
        this.dataFile = dataFile;
        dataFile.openOutput();
    }
    
    public DataFile getDataFile(){
        return dataFile;
    }
    
    public XML page() {
        return page;
    }
    
    public int pages() {
        return dataFile.records();
    }
    
    public XML getPage(int i) {
        return dataFile.read(i);
    }
    
    public void finish(){
        if (page != null) {
            dataFile.append(page);
        }
    }
  
    public void close(){
        dataFile.close();
    }

    /**
     * Sums the height attribute of this element and of all its descendants.
     */
    public int getHeight(XML x) {
        int h = x.getInteger("height");
        for (XML z : x.children()) {
            h += getHeight(z);
        }
        return h;
    }

    public int getWidth(XML x) {
        int h = x.getInteger("width");
        for (XML z : x.children()) {
            h += getWidth(z);
        }
        return h;
    }

    /**
     * Places children in sequence with a 10-unit gap, downward when v is true and rightward
     * otherwise, using width 100 and height 30 when unset. Two 30-high children stacked from y=0
     * go to y=0 and y=40, and the parent height becomes 80.
     */
    public XML align(XML xml, int x, int y, boolean v) {
        int dif = 10;
        int mx = 0;
        int my = 0;
        for (XML z : xml.children()) {
            z.setValue("x", x);
            z.setValue("y", y);
            int w = z.getInteger("width", 100);
            int h = z.getInteger("height", 30);
            if (v) {
                y += h + dif;
                my += h + dif;
                if (w > mx) {
                    mx = w + dif;
                }
            } else {
                x += w + dif;
                mx += w + dif;
                if (h > my) {
                    my = h + dif;
                }
            }
        }
        xml.setValue("width", mx);
        xml.setValue("height", my);
        return xml;
    }
    
    public void setData(XML xml, XML data) {
        String name = xml.getValue("name");
        if (name != null) {
            String v = data.getValue(name);
            xml.setValue("text", v);
        }
        for (XML z : xml.children()) {
            setData(z, data);
        }
    }
    
    public XML getXML(String file){
        return getXML("xml",file);
    }
    
    public XML getXML(String dir, String file){
        if(! file.endsWith(".xml")) {
            file +=".xml";
        }
        XML code = Texts.readXML( dir + "/" + file);
        trace("XML " + code );
        checkXML(dir,code);
        return code;     
    }
    
    /**
     * A style attribute merges the named file's properties into this element, and each copy child
     * is replaced by the named file's content, which getXML has already resolved.
     */
    public void checkXML(String dir, XML x){
        String style = x.getValue("style");
        if(style != null){
            XML st = getXML(dir,style);
            x.setProperties(st);
        }
        for(XML z : x.children()){
            if(z.is("copy")){
                XML copy = getXML(dir,z.getValue("file"));
                x.replace(z,copy);
            }
            checkXML(dir,z);
        }
    }
    
    public void write(XML x) {
        page.add(x.getCopy());
    }

    public void newPage() {
        if (page != null) {
            dataFile.append(page);
        }
        // Page numbers count from 1: after two pages are stored, records() is 2 and the new page
        // is numbered 3.
        page = new XML("page");
        page.setValue("page", dataFile.records()+1);
    }
}
