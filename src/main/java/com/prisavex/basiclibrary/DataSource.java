/*
 * Runs a small XML script of compute, sum, query and sql steps against a data element, changing it
 * in place. run feeds each child of source to process in order. process dispatches on the step's
 * tag and, for a query, runs the query's own children against each returned row.
 */
package com.prisavex.basiclibrary;

public class DataSource {
    Program program;
    Calculus calculus = Calculus.getInstance();
    
    XML source;
    XML data;

    public void set(XML data, XML source) {
        this.data = data;
        this.source = source;
    }

    public static DataSource getDataSource(Program program, XML data, XML source) {
        DataSource dataSource = new DataSource();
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
    
    /**
     * Returns data itself after the last step, or null if source has no children.
     */
    public XML run() {
        XML r = null;
        for (XML x : source.children()) {
            r = process(data, x);
        }
        return r;
    }
    
    public XML process(XML data, XML son) {
        
        if (son.is("compute")) {
            String name = son.getValue("name");
            if(data.getValue(name) == null){
                data.setValue(name,0);
            }
            String value = compute(data, son);
            data.setValue(name, value);
        }
        
        // Adds the field from every current child of data, so it only counts query rows added by
        // earlier steps; rows holding 10, 20 and 5 give 35.
        if (son.is("sum")) {
            String name = son.getValue("name");
            String field = son.getValue("field");
            double v = 0;
            for(XML z : data.children()) {
                v += z.getDouble(field);
            }
            data.setValue(name, v);
        }
        
        // Each row is retagged with the query's name and has the query's children run against it
        // before it is added under data.
        if (son.is("query")) {
            String tag = son.getValue("name");
            String text = son.getValue("text");
            XML rows = program.getSqlRows(text, data);
            for (XML row : rows.children()) {
                row.setTag(tag);
                for (XML z : son.children()) {
                    XML xx = process(row, z);
                    row.setProperties(xx);
                }
                data.add(row);
            }
        }
        
        if (son.is("sql")) {
            String text = son.getValue("text");
            XML row = program.getFirstRow(text, data);
            if (row != null) {
                data.setProperties(row);
            }
        }

        // Any step may carry a clear attribute whose words, split by Texts.words, name fields
        // removed from data after the step.
        String clear = son.getValue("clear");
        if (clear != null) {
            String [] fields = Texts.words(clear);
            for( String field : fields){ 
                data.remove(field);
            }
        }
        return data;
    }
}
