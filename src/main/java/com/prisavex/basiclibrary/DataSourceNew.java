/*
 * Evaluates query steps from source into a new result element instead of changing data. Each
 * query's rows become children of the element the query ran against. Compute, sql and nested query
 * steps are applied to each row. Sum steps total that query's rows into the parent. At the top
 * level only query children of source are run.
 */
package com.prisavex.basiclibrary;

public class DataSourceNew {
    Program program;
    Calculus calculus = Calculus.getInstance();
    
    XML source;
    XML data;

    public void set(XML data, XML source) {
        this.data = data;
        this.source = source;
    }

    public static DataSourceNew getDataSource(Program program, XML data, XML source) {
        DataSourceNew dataSource = new DataSourceNew();
        dataSource.program = program;
        dataSource.set(data, source);
        return dataSource;
    }
    
    public String compute(XML data, XML x) {
        String name = x.getValue("name");
        if(data.getValue(name) == null){
            data.setValue(name,0);
        }
        String text = x.getValue("text");
        String value = calculus.compute( text, data);
        data.setValue(name, value);
        return value;
    }
    
    public XML run() {
        // The result starts with data's properties, and it is what each top-level query receives
        // as its parent.
        XML r = new XML("result");
        r.setProperties(data);
        for (XML x : source.children()) {
            if(x.is("query")){
                XML res = processQuery(r, x);
                for(XML z: res.children()){
                    r.add(z);
                }
            }
        }
        return r;
    }
    
    /**
     * data is the parent element: it is passed to getSqlRows and receives the sums, while the
     * returned rows are attached to it by the caller.
     */
    public XML processQuery(XML data, XML xml) {
        String name = xml.getValue("name");
        String text = xml.getValue("text");
        XML rows = program.getSqlRows(text, data);
        for (XML row : rows.children()) {
            row.setTag(name);
            for (XML z : xml.children()) {    
                if (z.is("compute")) {
                    String nz = z.getValue("name");
                    if(row.getValue(nz) == null){
                        row.setValue(nz,0);
                    }
                    String value = compute(row, z);
                    row.setValue(nz, value);
                }
                if (z.is("sql")) {
                    String text2 = z.getValue("text");
                    XML res = program.getFirstRow(text2, row);
                    row.setProperties(res);
                }
                if (z.is("query")) {
                    XML qz = processQuery(row, z);
                    for(XML x: qz.children())
                    row.add(x);
                }
            }
        }
        // Sums run after every row is processed, so their position among the children does not
        // matter; row totals of 10, 20 and 5 set the parent field to 35.
        for(XML z : xml.children()){
            if (z.is("sum")) {
                String nz = z.getValue("name");
                String field = z.getValue("field");
                double v = 0;
                for(XML x : rows.children()) {
                    v += x.getDouble(field);
                }
                data.setValue(nz, v);
            }
        }        
        return rows;
    }
}
