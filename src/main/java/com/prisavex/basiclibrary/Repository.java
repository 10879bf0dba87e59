/*
 * Turns XML descriptions of tables and views into SQL text, UI layout XML, report XML and Java
 * source, and builds, checks, backs up or restores a database from them through a SqlAdapter.
 * Definitions come from the repository directory or from a given XML. load indexes them by name in
 * htable and keeps them in vtable and rep, ordered by name. The gen methods all look definitions
 * up by name through getTable. Those that build CREATE TABLE text read the sqlAdapter field, so
 * createDatabase and checkDatabase set that field before they build anything.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlAdapter;
import com.prisavex.basiclibrary.sql.SqlPlain;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manage data from repository
 * The repository is a XML with the same structure
 * <ul>
 * <li>&lt;view name="xxx"/></li>
 * <li>&lt;table name="yyy"&gt;</li>
 * <li>&nbsp;&lt;column name="xxx" attr="zzz" /></li>
 * <li>&lt;/table&gt;</li>
 * <li>&nbsp;&lt;index name="xxx" ... /></li>
 * <li>&nbsp;&lt;values /></li>
 * <li>&nbsp;  &lt;xxx&gt;&lt;xxx&gt;txt&lt; ... </li>
 * <li>&nbsp;&lt;/values&gt;</li>
 * </ul>
 *
 */

public class Repository extends Files {
    /**
     * Root XML holding the loaded table and view definitions in sorted name order; load replaces
     * it on each call, so callers of getTables should not keep an old reference.
     */
    public XML rep;
    /**
     * Maps a definition's name attribute to its XML; getTable reads only this map, so a name
     * missing here yields null from every lookup.
     */
    Hashtable<String, XML> htable=new Hashtable<String, XML>();
    /**
     * The same definitions as a list; after load finishes, it is in sorted name order, and every
     * database-wide loop walks it in that order.
     */
    Vector<XML> vtable =new Vector<XML>();
    /**
     * Dialect source for genCreateTable; it may be null after the XML-only constructor until
     * setSqlAdapter, createDatabase or checkDatabase assigns it.
     */
    SqlAdapter sqlAdapter;
    /**
     * Column-name-to-type table, cached; built by both constructors and lazily by getTypes, but
     * not rebuilt when load runs again.
     */
    XML types=null;

    /**
     * Load the repository from the xml files of the "repository" directory
     *
     * @param sqlAdapter adapter used to generate the sql
     */
    public Repository(SqlAdapter sqlAdapter) {
        // The adapter is stored before loading because the file load leads into genTypes and later
        // SQL generation, which may consult it.
        this.sqlAdapter = sqlAdapter;
        loadFiles();
        types = genTypes();

    }
    
    /**
     * Creates a new Repository from a xml with the tables and views
     * @param xml
     */
    public Repository( XML xml) {
        // load runs before genTypes because genTypes walks vtable, which is empty until load fills
        // it.
        load(xml);
        types = genTypes();
    }

    /**
     * Load the tables and views of the xml, sorted by name
     *
     * @param xml xml with the tables and views
     */
    public void load(XML xml) {
        // Both indexes are cleared so a reload does not mix old definitions with new ones;
        // addTable below only appends.
        vtable.clear();
        htable.clear();
        
        // Only view and table children are taken; any other direct child of the input is ignored.
        rep=new XML("repository");
        for (XML child:xml.children()) {
            if (child.is("view")) {
                addTable(child);
            }
            if (child.is("table")) {
                addTable(child);
            }
        }
     
        // Names are collected from vtable rather than htable so a duplicated name appears twice;
        // the rebuild below then adds the definition stored last in htable twice.
        String[] tname = new String[vtable.size()];
        for (int i=0;i<tname.length;i++) {
            tname[i] = vtable.elementAt(i).getValue("name");
        }
        // sortString (inherited) gives the name order that vtable and rep keep; for example, names
        // customer, address load as address, customer.
        tname = sortString(tname);
        
        // The second pass rebuilds vtable and rep from htable in sorted order, dropping the
        // unsorted order from the first pass.
        vtable.clear();
        rep=new XML("repository");
        for (String table:tname) {
            XML tab  = htable.get(table);
            vtable.addElement(tab);
            rep.add(tab);
        }
        
    }

    public void setSqlAdapter(SqlAdapter sqlAdapter) {
        this.sqlAdapter = sqlAdapter;
    }

    /**
     * Reads from a directory named repository relative to the working directory; if it does not
     * exist, nothing is loaded and the indexes stay as they were.
     */
    public void loadFiles() {
        File  dir = new File("repository");
        if (!dir.exists()) {
            return;
        }
        loadFiles(dir);
    }
    
    /**
     * Collects view and table definitions from every .xml file under dir, depth first, then hands
     * the whole set to load. Each recursive call ends in its own load, which resets htable, vtable
     * and rep to that subdirectory's content only. That is why the parent copies rep's children
     * right after the call. The parent's final load then replaces everything with the combined
     * set.
     */
    public void loadFiles(File dir) {

        XML tables = new XML("objects");
        File[] files = dir.listFiles();
        
        for (File file:files) {

            // After the recursive call, rep holds only the subdirectory's sorted definitions, and
            // these are copied into this level's collection.
            if (file.isDirectory()) {
                loadFiles(file);
                for (XML child:rep.children()) {
                    tables.add(child);
                }
            }

            else {
            
                // Only files ending in .xml are read; other files are skipped without notice.
                if (file.getName().endsWith(".xml")) {
                
                    XML xml = readXML(file.getAbsolutePath());

                    // A file may be a single definition as its root, or a container whose direct
                    // view and table children are definitions; both forms are accepted.
                    if (xml.is("view")) {
                        tables.add(xml);
                    }
                    if (xml.is("table")) {
                        tables.add(xml);
                    }
                    // For a root that is itself a table, this loop looks only for view or table
                    // children, so its column children are not added.
                    for (XML child:xml.children()) {
                        if (child.is("view")) {
                            tables.add(child);
                        }
                        if (child.is("table")) {
                            tables.add(child);
                        }
                    }
                    
                }
            }
        }

        // The final load sorts by name and rebuilds every index, so the order in which files were
        // listed does not matter.
        load(tables);

    }

    /**
     * Adds to both indexes without a check: a repeated name replaces the map entry but appends a
     * second list entry.
     */
    public void addTable(XML tab) {

        String name = tab.getValue("name");
        htable.put(name , tab);
        vtable.addElement(tab);

    }

    
    /**
     * Builds a select that joins the space-separated tables on every non-id column name they
     * share. For tables a(id, name, code) and b(id, name, qty) it gives: select a.a_id, a.name,
     * a.code, b.b_id, b.qty from a , b where a.name = b.name. Each table name must be loaded,
     * because getTable's result is used without a null check.
     */
    public String joint(String tables) {
        

        String[] tabs = Texts.words(tables);
        
        XML names = new XML("names");
        XML common = new XML("common");
        
        //  Reconoce las columnas
        
        for (String tab: tabs) {
            // First pass: names maps each column name to the list of tab.column occurrences;
            // common gets the same list only once a name is seen a second time.
            XML xtab = getTable(tab);
            for (XML child:xtab.children()) {

                if (child.is("column")) {
                    String name = child.getValue("name");
                    // id columns are skipped here, so tables are never joined on their own id
                    // columns.
                    if (name.equals("id")) {
                        continue;
                    }
                    // On a repeat, the new occurrence is appended to the list held in names, and
                    // common receives the full list; a name seen in three tables ends as "a.x b.x
                    // c.x".
                    if (names.containsKey(name)) {
                        String old  = names.getValue(name,"");
                        names.setValue(name, old+" "+tab+"."+name);
                        common.setValue(name, old+" "+tab+"."+name);
                    }
                    else {
                        names.setValue(name,tab+"."+name);
                    }
                }
                
            }
        }
        
        
        
        // Columnas del select, sin repetir

        
        XML used = new XML("used"); 
        StringBuilder sb = new StringBuilder();
        String coma="     ";
        
        sb.append("select ");
        for (String tab: tabs) {
            XML xtab = getTable(tab);
            for (XML child:xtab.children()) {

                if (child.is("column")) {
                    String name = child.getValue("name");
                    // In the select list an id column becomes tab_id, so each table's key keeps
                    // its own column name and is not dropped as a repeat.
                    if (name.equals("id")) {
                        name = tab+"_id";
                    }
                    // used holds bare column names, so a shared column is selected only from the
                    // first table listed; a.name is kept and b.name is skipped.
                    if (used.containsKey(name)) {
                        continue;
                    }
                    sb.append(coma);
                    sb.append(tab+"."+name);
                    used.setValue(name,name);
                    coma=" ,\n       ";
                }
                
            }
         
        }

        
        // The from list joins the table names with commas in the order given.
        coma ="";
        sb.append("\n from ");
         for (String tab: tabs) {
             sb.append(coma);
             sb.append(tab);
             coma=" , ";
         }
         
         
        coma ="";
        // where is written only when at least one shared column exists; otherwise the statement
        // ends after the from list.
        if (common.properties().length > 0) {
            sb.append("\n where ");
        }
        
        for (String prop: common.properties()) {
            
            String value = common.getValue(prop);
            String[] val = words(value);
            // Every later occurrence is equated with the first, so "a.x b.x c.x" gives a.x = b.x
            // and a.x = c.x, joined by and.
            for (int i=1;i<val.length;i++) {
                sb.append(coma);
                sb.append(val[0]+ " = "+val[i]);
                coma="\n    and ";
            }
            
        }
    
        return(sb.toString());
        
    }

    
    /**
     * Get the xml with the tables
     *
     * @return repository xml
     */
    public XML getTables() {
        return(rep);
    }

    /**
     * Get a clean model for a table
     *
     * @param name Table name
     *
     * @return xml with an empty value for each insertable column
     */
    public XML getModel(String name) {
        // Builds a blank record named after the table, with an empty value for each column whose
        // insert flag is true or absent; columns marked insert="false" are left out.
        XML table = getTable(name);
        XML model = new XML(name);
        for (XML child:table.children()) {
            if (child.is("column")) {
                if (child.getBoolean("insert", true)) {
                    String cname = child.getValue("name");
                    model.setValue(cname, "");
                }
            }
        }
        return(model);
        
    }

    /**
     * Return the structure of the table
     *
     * @param name Table name
     *
     * @return table xml, or null if not found
     */
    public XML getTable(String name) {
        // Views and tables share this map, so the result may be either; callers that need a table
        // check is("view").
        return(htable.get(name));
    }

    /**
     * Delete by key: for table item this gives "delete from item\nwhere item_id = :item_id",
     * matching the id renaming used by genInsert and genSelect.
     */
    String genDelete(XML tab) {
        String id = getID(tab.getValue("name"));
        StringBuilder sb = new StringBuilder();
        sb.append("delete from " + tab.getValue("name") + "\n");
        sb.append("where " + id + " = :" + id );
        return sb.toString().trim();
    }

    /**
     * Row-address form of delete, bound by a :rowid parameter; genDMLRowid pairs it with
     * genSelectRowid, which selects rowid.
     */
    String genDeleteRowid(XML tab) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from " + tab.getValue("name") + "\n");
        sb.append("where rowid = :rowid");
        return sb.toString().trim();
    }

    String genTruncate(XML tab) {

        StringBuilder sb = new StringBuilder();
        sb.append("truncate table " + tab.getValue("name") + "\n");
        return sb.toString().trim();
    }

    /**
     * Views and tables need different DROP keywords, so the tag of the definition picks one.
     */
    String genDrop(XML tab) {

        StringBuilder sb = new StringBuilder();
        if (tab.is("view")) {
            sb.append("drop view " + tab.getValue("name") + "\n");
        }
        else {
            sb.append("drop table " + tab.getValue("name") + "\n");
        }

        return sb.toString().trim();
    }

    /**
     * Sets every insertable column and keys on table_id; for item with columns id (insert="false")
     * and name it gives "update item \n set name = :name where item_id = :item_id".
     */
    String genUpdate(XML tab) {
        String id = getID(tab.getValue("name"));
        StringBuilder sb = new StringBuilder();
        sb.append("update " + tab.getValue("name") + " \n set ");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {
                
                String name = child.getValue("name");
                // The id column is renamed to table_id before the insert check, so an insertable
                // id column is itself set to :table_id.
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                // The same insert flag test as genInsert keeps both statements binding the same
                // parameter names from one record.
                if (child.getBoolean("insert", true)) {
                    sb.append(sep);
                    sb.append(name + " = :" + name);
                    sep = ",\n";
                }
            }

        }

        // The key parameter is always appended, so the bound record must carry table_id even when
        // that column is not in the set list.
        sb.append(" where " + id + " = :" + id );
        return sb.toString().trim();
    }

    /**
     * Same set list as genUpdate, but id columns keep their plain name and the row is chosen by
     * :rowid.
     */
    String genUpdateRowid(XML tab) {
        StringBuilder sb = new StringBuilder();
        sb.append("update " + tab.getValue("name") + " \n set ");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {
                
                String name = child.getValue("name");
                if (child.getBoolean("insert", true)) {
                    sb.append(sep);
                    sb.append(name + " = :" + name);
                    sep = ",\n";
                }
            }

        }

        sb.append(" where rowid = :rowid" );
        return sb.toString().trim();
    }

    /**
     * Every key rename goes through here, so a table named order has its key as order_id in the
     * select, insert, update, delete and trigger text.
     */
    String getID(String table) {
        return table+"_id";
    }

    public void genTable(String tname) {

    }

    /**
     * Writes each column as name plus its attr text, with words in attr swapped for the adapter's
     * dialect. Requires sqlAdapter to be set. For example, attr "int not null auto_increment"
     * becomes "number not null " on Oracle and "numeric not null " on SQL Server.
     */
    String genCreateTable(XML tab) {

        final String DOUBLE_ORACLE = "number";
        final String INT_ORACLE = "number";
        final String TIMESTAMP_ORACLE = "timestamp(8)";
        final String NUMBER_SQLSERVER = "numeric";
        
        StringBuilder sb = new StringBuilder();
        sb.append("create table " + tab.getValue("name") + " (\n");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {

                String name = child.getValue("name");
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                sb.append(sep);
                String attr = child.getValue("attr");

                // The replacements are plain substring swaps applied in this order; only
                // "timestamp " followed by a space is changed, so a timestamp at the very end of
                // attr is kept as written.
                if (sqlAdapter.is("oracle")) {

                    attr = attr.replace("auto_increment", "");
                    attr = attr.replace("double", DOUBLE_ORACLE);
                    attr = attr.replace("int", INT_ORACLE);
                    attr = attr.replace("timestamp ", TIMESTAMP_ORACLE + " ");
                }

                // SQL Server first maps double and int to number, then number to numeric; the
                // chain is how "double" ends as "numeric".
                if (sqlAdapter.is("sqlserver")) {

                    attr = attr.replace("auto_increment", "");
                    attr = attr.replace("double", DOUBLE_ORACLE);
                    attr = attr.replace("int", INT_ORACLE);
                    attr = attr.replace("number", NUMBER_SQLSERVER);
                }

                sb.append(name + " " + attr);
                sep = ",\n";
            }

        }

        sb.append(")\n");
        return sb.toString().trim();
    }



    /**
     * Appends the caller's where and order text, each after a space, as given; the caller supplies
     * the keywords, for example "where x = 1" and "order by 1".
     */
    public String genSelectRowid(String tab, String where, String order) {

        StringBuilder sb = new StringBuilder();
        sb.append(genSelectRowid(tab));
        if (where != null) {
            sb.append(" " + where);
        }

        if (order != null) {
            sb.append(" " + order);
        }

        return sb.toString();
    }

    /**
     * Generate select sql string for a table name with the rowid and the columns of the table order by column order.
     * Column <code>id</code> is renamed to  "<code>table_id</code>"
     *
     * @param tab Table name
     *
     * @return sql Select sql
     */
    public String genSelectRowid(String tab) {

        XML table = getTable(tab);
        return genSelectRowid(table);
    }

    /**
     * Selects rowid first, then each column in definition order with id renamed to table_id, so
     * rows keep the address used by genUpdateRowid and genDeleteRowid.
     */
    public String genSelectRowid(XML tab) {

        StringBuilder sb = new StringBuilder();
        sb.append("select \n");
        // The comma after rowid is written here, so the column loop starts with an empty
        // separator; a table with no columns would leave a trailing comma.
        sb.append(" rowid  ,\n");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {
                
                String name = child.getValue("name");
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                sb.append(sep);
                sb.append("      ");
                sb.append(name);
                sep = ",\n";
            }

        }

        sb.append("\n from " + tab.getValue("name"));
        return sb.toString().trim();
    }

    /**
     * Generate select sql string for a table with the columns of the table order by column order.
     * Column <code>id</code> is renamed to  "<code>table_id</code>"
     *
     * @param tab Table definition
     *
     * @return sql Select sql
     */
    public String genSelect(XML tab) {

        // Same column list as genSelectRowid without the rowid; genDML and genReport use it.
        StringBuilder sb = new StringBuilder();
        sb.append("select \n");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {
                
                String name = child.getValue("name");
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                sb.append(sep);
                sb.append("      ");
                sb.append(name);
                sep = ",\n";
            }

        }

        sb.append("\n from " + tab.getValue("name"));
        return sb.toString().trim();
    }
    
    /**
     * Builds a one-page A4 report: a datasource query from genSelect, a header frame with one 100
     * by 20 label per column, and a repeating frame named after the table with one field per
     * column. Both column loops use the same test, so headers and fields line up one to one.
     */
    public XML genReport( String tname) {
        
        XML tab = getTable(tname);
        
        XML report = new XML("report");
        report.setValue("name", tname);
        report.setValue("size", "a4");
        report.setValue("copies","1");
        XML ds = report.newChild("datasource");
        
        XML q = ds.newChild("query");
        q.setValue("text", genSelect(tab));
        // The query's frame value equals the name of the repeating frame built below; this is what
        // ties the query rows to that frame.
        q.setValue("frame", tname);
        
        XML page = report.newChild("page");
        
        XML header = page.newChild("frame");
        header.setValue("orientation", "horizontal");
        
        
        for (XML child:tab.children()) {
            
            if (child.is("column")) {
                String name = child.getValue("name");
                // Header text is the column's desc, or its name when desc is absent.
                String desc = child.getValue("desc",name);
                XML label = header.newChild("TextView");
                label.setValue("width",100);
                label.setValue("height",20);
                label.setValue("value",desc);
            }
            
         }
        
        
        
        report.newChild("last");
        
        XML frames = report.newChild("frames");
        
        XML frame = frames.newChild("frame");
        frame.setValue("name", tname);
        
        // Fields carry the column name as written; they are not renamed to table_id, unlike the
        // genSelect query above.
        for (XML child:tab.children()) {
            
            if (child.is("column")) {
                String name = child.getValue("name");
                XML label = frame.newChild("TextView");
                label.setValue("name",name);
                label.setValue("width",100);
                label.setValue("height",20);
            }
            
         }

       return(report);
        
    }
    
    /**
     * Lazy access to the cached types; both constructors already fill it, so the build here only
     * runs if the field was cleared.
     */
    public XML getTypes() {
        if (types==null) {
            types=genTypes();
        }
        return(types);
    }
    
    /**
     * Generate a XML table with the column names and his types
     *
     * @return types XML "name" = "type"
     */
    public XML genTypes() {
        // Merges column types across every loaded table into one name-to-type table; a later
        // table's type replaces an earlier one, after error reports the conflict.
        XML types = new XML("types");

        for (XML tab:vtable) {

            for (XML child:tab.children()) {
                if (child.is("column")) {
                    String name = child.getValue("name");
                    // A column with no attr, or a blank one, counts as int.
                    String attr = child.getValue("attr","int");
                    if (attr.trim().equals("")) {
                        attr="int";
                    }
                    
                    // An explicit type attribute wins; only without it is the type taken from the
                    // first word of attr, lowercased, so "INT not null" gives int.
                    String type = child.getValue("type");
                    if (type==null) {
                        String[] t = words(attr);
                        type=t[0].toLowerCase();
                        // When attr begins with the column's own name, the second word is used as
                        // the type instead.
                        if (type.equals(name)) {
                            type= t[1].toLowerCase();
                        }
                    }
                    
                    if (type!=null) {
                        String oldtype = types.getValue(name);
                        // A conflict is only reported through error and does not stop the loop;
                        // the type from the table later in sorted order is kept.
                        if (oldtype!=null) {
                            if (!oldtype.equals(type)) {
                                error("Error Column "+name+" whith diferent types "+oldtype+" and "+type);
                            }
                        }
                        
                        types.setValue(name, type);
                    }
                    
                }
            }

        }

        return(types);
    }

    /**
     * Generate a XML table with the column names and his types
     *
     * @return types XML "name" = "type"
     */
    public XML genTypes(XML tab) {
        // Collects only explicit type attributes, with id renamed to table_id; genDML and
        // genDMLRowid attach the result as a types child, which createDatabase passes to
        // adapter.setTypes.
        XML types = new XML("types");

            for (XML child:tab.children()) {
                if (child.is("column")) {
                    String name = child.getValue("name");
                    if (name.equalsIgnoreCase("id")) {
                            name = getID(tab.getValue("name"));
                    }
                    String type = child.getValue("type");
                    if (type!=null) {
                        types.setValue(name,type);
                    }
                }
            }

        return(types);
    }
    
    /**
     * The columns and values parts walk the same children with the same id rename and insert test.
     * That keeps column names and :placeholders equal in count and order, so item with id and name
     * gives insert into item (item_id, name) values (:item_id, :name).
     */
    String genInsert(XML tab) {

        StringBuilder sb = new StringBuilder();
        sb.append("insert into " + tab.getValue("name") + " (\n");
        String sep = "";

        for (XML child:tab.children()) {

            if (child.is("column")) {

                String name = child.getValue("name");
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                if (child.getBoolean("insert", true)) {
                    sb.append(sep);
                    sb.append("       ");
                    sb.append(name);
                    sep = ",\n";
                }
            }

        }

        // The separator is reset so the values list does not start with a comma left over from the
        // column list.
        sep = "";
        sb.append(" )\n values (\n");

        for (XML child:tab.children()) {

            if (child.is("column")) {

                String name = child.getValue("name");
                if (name.equalsIgnoreCase("id")) {
                    name = getID(tab.getValue("name"));
                }
                if (child.getBoolean("insert", true)) {
                    sb.append(sep);
                    sb.append("       ");
                    sb.append(":");
                    sb.append(name);
                    sep = ",\n";
                }
            }

        }

        sb.append(")\n");
        return sb.toString().trim();
    }

    /**
     * Oracle-style sequence named table_seq; genTrigger reads from a sequence with this exact
     * name.
     */
    public String genSequence(String tname) {

        StringBuilder sb =new StringBuilder();
        sb.append("create sequence "+ tname+"_seq");
        return(sb.toString());
        
    }
    
    /**
     * Trigger table_trg fills :new.table_id from table_seq.NEXTVAL before each insert, relying on
     * the names made by genSequence and getID.
     */
    public String genTrigger(String tname) {
        
        StringBuilder sb =new StringBuilder();
        sb.append("create or replace trigger "+ tname+"_trg \n");
        sb.append("before insert on "+tname+"\n");
        sb.append("for each row \n");
        sb.append("\n");
        sb.append("begin\n");
        sb.append("  SELECT "+tname+"_seq.NEXTVAL\n");        
        sb.append("  INTO   :new."+tname+"_id\n");
        sb.append("  FROM   dual;\n");
        sb.append("END;");

        return(sb.toString());
        
    }
    
    /**
     * Generate a set of DDL Sql statements for a table
     *
     * @param tname Table name
     *
     * @return sql XML table with, drop, create and truncate statements
     */
    public XML genDDL(String tname) {
        // Expects a loaded name, because table is used without a null check. Views get only
        // create, read from their create attribute, and drop. Tables get generated create,
        // truncate, sequence and trigger text plus drop.
        XML sql = new XML("sql");
        XML table = getTable(tname);
        sql.setValue("table",tname);

        // View SQL is not generated; it comes as written from the definition's create attribute.
        if (table.is("view")) {
            sql.setValue("create", table.getValue("create"));
        }
        else {
            sql.setValue("create", genCreateTable(table));
            sql.setValue("truncate", genTruncate(table));
            sql.setValue("sequence", genSequence(tname));
            sql.setValue("trigger", genTrigger(tname));
        }

        sql.setValue("drop",genDrop(table));

        return sql;
    }
    
    /**
     * Like genDML but keyed by rowid; a view gets only a select * and returns early.
     */
    public XML genDMLRowid(String tname) {
        XML sql = new XML("sql");
        XML table = getTable(tname);
        sql.setValue("table",tname);
        

        if (table.is("view")) {
            sql.setValue("select"," select * from "+tname);
            return(sql);
        }
        
        sql.setValue("select", genSelectRowid(table));
        sql.setValue("insert", genInsert(table));
        sql.setValue("update", genUpdateRowid(table));
        sql.setValue("delete", genDeleteRowid(table));
        sql.add(genTypes(table));
        
        return sql;
    }
    /**
     * Generate a basic set of DML Sql statements for a table
     *
     * @param tname Table name
     *
     * @return sql XML table with, select, insert, update and delete statements
     */
    public XML genDML(String tname) {
        // Returns null for an unknown name, which restoreDatabase uses to skip data files that
        // have no definition.
        XML sql = new XML("sql");
        XML table = getTable(tname);
        if (table == null) {
            return null;
        }
        sql.setValue("table",tname);

        // Views are not updatable here, so only a select * is provided and there are no insert,
        // update, delete or types entries.
        if (table.is("view")) {
            sql.setValue("select"," select * from "+tname);
            return(sql);
        }
        
        sql.setValue("select", genSelect(table));
        sql.setValue("insert", genInsert(table));
        sql.setValue("update", genUpdate(table));
        sql.setValue("delete", genDelete(table));
        sql.add(genTypes(table));
        
        return sql;
    }

    
    /**
     * Builds a 100 by 40 inset text field named after the column, titled with desc or else the
     * name.
     */
    public XML genTextEdit(XML field) {
        XML xml = new XML("TextEdit");
        String name = field.getValue("name");
        xml.setValue("name",name);
        xml.setValue("border","inset");
        xml.setValue("width",100);
        xml.setValue("height", 40);
        xml.setValue("title", field.getValue("desc",name));
        return(xml);
    }
    
    
    /**
     * Appends .xml when the name lacks it, then reads from the models directory relative to the
     * working directory; "selbuttons.xml" is read as given.
     */
    public XML getModelFile(String file) {
        if (!file.endsWith(".xml")) {
            file+=".xml";
        }
        XML xml = readXML("models/"+file);
        return(xml);
    }
    
    /**
     * Builds a selection layout: the button model file, a horizontal header row of labels, then a
     * ListView named after the table whose row layout has one cell per column. Both loops use the
     * same global and insert tests, so headers and cells match.
     */
    public XML genSelLayout(String tname) {

        XML layout = new XML("Layout");

        XML tab = getTable(tname);
        layout.setValue("name",tname+"sel");
        layout.setValue("border", "inset");
        layout.setValue("title", tname);
        layout.setValue("orientation", "vertical");
      
        // The button block is read from models/selbuttons.xml on each call.
        XML buttons = getModelFile("selbuttons.xml");
        layout.add(buttons);
        
        XML group = layout.newChild("Layout");
        group.setValue("orientation", "horizontal");
        
        for (XML child:tab.children()) {
            
            if (child.is("column")) {
                
                // Columns marked global, or with insert="false", are left out; the header label
                // shows desc, or ? when desc is absent.
                if (!child.getBoolean("global")) {
                    if (child.getBoolean("insert", true)) {
                        XML label = group.newChild("TextView");
                        label.setValue("text",child.getValue("desc","?"));
                        label.setValue("border","inset");
                    }
                }

            }
            
        }
        
        XML list = layout.newChild("ListView");
        list.setValue("name", tname);
        list.setValue("border", "inset");
        list.setValue("title", tname);
        // Row cells have no text or name of their own; they align by position with the header
        // labels above.
        XML lview =list.newChild("Layout");
        for (XML child:tab.children()) {
            if (child.is("column")) {
                
                if (!child.getBoolean("global")) {
                    if (child.getBoolean("insert", true)) {
                        XML label = lview.newChild("TextView");
                        label.setValue("border","inset");
                    }
                }

            }
            
        }
        
        
        return(layout);
    }

    
    /**
     * Re-indents generated code by counting braces: each line is trimmed and indented three spaces
     * per level. A line containing } is outdented before it is written, and a line containing {
     * indents the lines after it. For "if (a) {", "x();", "}" this gives indents of 0, 3 and 0.
     */
    public String IdentJava(String text) {
    
        StringBuilder sb = new StringBuilder();
        int level=0;
        
        String[] lines = lines(text);
        
        for (String line: lines) {
            
            line = line.trim();
            
            // contains is used, not a count, so a line with two closing braces moves back only one
            // level; a line like "} else {" moves back, then forward again.
            if (line.contains("}")) {
             level--;   
            }
            
            sb.append(blanks(level*3));
            sb.append(line);
            sb.append("\n");
            
            // The level rises after the line is written, so the opening line stays at the outer
            // indent.
            if (line.contains("{")) {
                level++;
            }
            
        }
        
    
        return(sb.toString());
    }
    

    /**
     * Writes source for a class extending Activity, with a field named after the table. That field
     * is filled from getModel on clear and gets one validate_ method per shown column. save keeps
     * it through keepDatabase and commits; end rolls back. The layout loaded is table plus fic.
     * table must be a loaded name, because getTable's result is used without a null check.
     */
    public String genJavaFic(String table,String name) {
        StringBuilder sb = new StringBuilder();

        sb.append("import activities.XML;\nimport com.prisavex.swing.Activity;\n");
        sb.append("\n");

        sb.append("public class " + name + " extends Activity {\n");
        sb.append("XML " + table + ";\n");

        sb.append("public void begin() {\n");
        sb.append("setLayout(\"" + table + "fic\");\n");
        sb.append("clear();\n");
        sb.append("if (this.params!=null) {\n");
        sb.append(table + ".setProperties(params);\n");
        sb.append("setValues(params);\n");
        sb.append("}\n");
        sb.append("}\n");

        // clear
        sb.append("public void clear() {\n");
        sb.append(table + "=getRepository().getModel(\"" + table + "\");\n");
        sb.append("setValues(" + table + ");\n");

        sb.append("}\n");

        // add
        sb.append("public void add() {\n");
        sb.append("clear();\n");
        sb.append("requestFocus(\"key\");\n");
        sb.append("}\n");

        // key
        sb.append("public boolean validate_key(String value) {\n");
        sb.append(table + ".setValue(\"key\",value);\n");
        sb.append("if (validate(\"" + table + "\",\" key = :key \",\"*\"," + table + ")) {\n");

        sb.append("}\n");
        sb.append("return(true);\n");
        sb.append("}\n");

        // Validators are generated from the same non-global, insertable columns that genSelLayout
        // shows.
        XML tab = getTable(table);

        // campos
        for (XML child:tab.children()) {
            // Each generated validator stores the value under the column's plain name, which
            // matches the keys getModel puts in the blank record.
            if (child.is("column")) {
                if (!child.getBoolean("global")) {
                    if (child.getBoolean("insert", true)) {
                        String col = child.getValue("name");

                        sb.append(
                            "public boolean validate_" + col + "(String value) {\n");
                        sb.append(table + ".setValue(\"" + col + "\",value);\n");
                        sb.append("return(true);\n");
                        sb.append("}\n");

                    }
                }

            }

        }

        // save
        sb.append("public void save() {\n");
        sb.append("keepDatabase(\"" + table + "\"," + table + ");\n");
        sb.append("commit();\n");
        sb.append("}\n");

        // end
        sb.append("public void end() {\n");
        sb.append("rollback();\n");
        sb.append("}\n");

        sb.append("}\n");

        // The text is built without indentation, so IdentJava is applied once at the end.
        return(IdentJava(sb.toString()));
    }

    /**
     * Same generated class as genJavaFic except for the import line and the layout name, which is
     * table plus lst.
     */
    public String genJavaLst(String table,String name) {
        StringBuilder sb = new StringBuilder();

        sb.append("import activities.XML;\nimport activities.server.Activity;\n");
        sb.append("\n");

        sb.append("public class " + name + " extends Activity {\n");
        sb.append("XML " + table + ";\n");

        sb.append("public void begin() {\n");
        sb.append("setLayout(\"" + table + "lst\");\n");
        sb.append("clear();\n");
        sb.append("if (this.params!=null) {\n");
        sb.append(table + ".setProperties(params);\n");
        sb.append("setValues(params);\n");
        sb.append("}\n");
        sb.append("}\n");

        // clear
        sb.append("public void clear() {\n");
        sb.append(table + "=getRepository().getModel(\"" + table + "\");\n");
        sb.append("setValues(" + table + ");\n");

        sb.append("}\n");

        // add
        sb.append("public void add() {\n");
        sb.append("clear();\n");
        sb.append("requestFocus(\"key\");\n");
        sb.append("}\n");

        // key
        sb.append("public boolean validate_key(String value) {\n");
        sb.append(table + ".setValue(\"key\",value);\n");
        sb.append("if (validate(\"" + table + "\",\" key = :key \",\"*\"," + table + ")) {\n");

        sb.append("}\n");
        sb.append("return(true);\n");
        sb.append("}\n");

        XML tab = getTable(table);

        // campos
        for (XML child:tab.children()) {
            if (child.is("column")) {
                if (!child.getBoolean("global")) {
                    if (child.getBoolean("insert", true)) {
                        String col = child.getValue("name");

                        sb.append(
                            "public boolean validate_" + col + "(String value) {\n");
                        sb.append(table + ".setValue(\"" + col + "\",value);\n");
                        sb.append("return(true);\n");
                        sb.append("}\n");

                    }
                }

            }

        }

        // save
        sb.append("public void save() {\n");
        sb.append("keepDatabase(\"" + table + "\"," + table + ");\n");
        sb.append("commit();\n");
        sb.append("}\n");

        // end
        sb.append("public void end() {\n");
        sb.append("rollback();\n");
        sb.append("}\n");

        sb.append("}\n");

        return IdentJava(sb.toString());
    }


    /**
     * Same generated class as genJavaFic, loading the fic layout, with an added search method that
     * builds its search text through composeSearch.
     */
    public String genJavaEdt(String table,String name) {
        StringBuilder sb = new StringBuilder();

        sb.append("import activities.XML;\nimport activities.server.Activity;\n");
        sb.append("\n");

        sb.append("public class " + name + " extends Activity {\n");
        sb.append("XML " + table + ";\n");

        sb.append("public void begin() {\n");
        sb.append("setLayout(\"" + table + "fic\");\n");
        sb.append("clear();\n");
        sb.append("if (this.params!=null) {\n");
        sb.append(table + ".setProperties(params);\n");
        sb.append("setValues(params);\n");
        sb.append("}\n");
        sb.append("}\n");

        // clear
        sb.append("public void clear() {\n");
        sb.append(table + "=getRepository().getModel(\"" + table + "\");\n");
        sb.append("setValues(" + table + ");\n");

        sb.append("}\n");

        // add
        sb.append("public void add() {\n");
        sb.append("clear();\n");
        sb.append("requestFocus(\"key\");\n");
        sb.append("}\n");

        // search
        sb.append("public void search() {\n");
        // The generated search method computes textsearch but does not use it afterward.
        sb.append("String what = smash(getValue(\"what\"));\n");
        sb.append("String textsearch = composeSearch("+table+", \"fieldsrh\", what, \"order by 1\");\n");
        sb.append("}\n");


        // key
        sb.append("public boolean validate_key(String value) {\n");
        sb.append(table + ".setValue(\"key\",value);\n");
        sb.append("if (validate(\"" + table + "\",\" key = :key \",\"*\"," + table + ")) {\n");

        sb.append("}\n");
        sb.append("return(true);\n");
        sb.append("}\n");

        XML tab = getTable(table);

        // campos
        for (XML child:tab.children()) {
            if (child.is("column")) {
                if (!child.getBoolean("global")) {
                    if (child.getBoolean("insert", true)) {
                        String col = child.getValue("name");

                        sb.append(
                            "public boolean validate_" + col + "(String value) {\n");
                        sb.append(table + ".setValue(\"" + col + "\",value);\n");
                        sb.append("return(true);\n");
                        sb.append("}\n");

                    }
                }

            }

        }

        // save
        sb.append("public void save() {\n");
        sb.append("keepDatabase(\"" + table + "\"," + table + ");\n");
        sb.append("commit();\n");
        sb.append("}\n");

        // end
        sb.append("public void end() {\n");
        sb.append("rollback();\n");
        sb.append("}\n");

        sb.append("}\n");

        return IdentJava(sb.toString());
    }


    public String toJava(XML xml) {
        
        StringBuilder sb = new StringBuilder();
        return(sb.toString());
        
    }
    
    /**
     * Window base from genBasicLayout plus an inset vertical block: an include of buttonsedt.xml
     * followed by the vertical field layout from genLayout.
     */
    public XML genEdtLayout(String tname) {
       XML base = genBasicLayout(tname);
       XML tab = getTable(tname);
       String title= tab.getValue("desc" ,tname);
       
       XML layout = base.newChild("Layout");
       layout.setValue("border", "inset");
       layout.setValue("title", title);
       layout.setValue("orientation", "vertical");
       
      
       XML buttons = layout.newChild("include");
       buttons.setValue("file", "buttonsedt.xml");
      
       
       layout.add(genLayout(tname,"vertical"));
       
       return(base);
    }
    
    
    /**
     * Root layout with one maximized window child titled with the table's desc, or its name; the
     * edit, list and dialog layouts all start from this.
     */
    public XML genBasicLayout(String tname ) {
        XML base = new XML("Layout");

        XML window = base.newChild("window");
        window.setValue("maximize", true);
        XML tab = getTable(tname);
        String title= tab.getValue("desc" ,tname);
        window.setValue("title", title);
        return(base);
    }
    
    /**
     * List screen: buttonslst.xml include and a 500 by 300 ListView named after the table, whose
     * row is the horizontal field layout from genLayout.
     */
    public XML genListLayout(String tname) {
        
       XML base = genBasicLayout(tname);
        
       XML tab = getTable(tname);
       String title= tab.getValue("desc" ,tname);
        
       XML layout = base.newChild("Layout");
       layout.setValue("border", "inset");
       layout.setValue("title", title);
       layout.setValue("orientation", "vertical");
       
      
       XML buttons = layout.newChild("include");
       buttons.setValue("file", "buttonslst.xml");
      
       
       XML list = layout.newChild("ListView");
       list.setValue("name", tname);
       list.setValue("width", 500);
       list.setValue("height",300);
       

       list.add(genLayout(tname,"horizontal"));
       
       return(base);
        
    }
    
    /**
     * Dialog screen: buttonsdlg.xml inside the titled block; the vertical field layout is added to
     * the base, next to the window, not inside the block.
     */
    public XML genDialogLayout(String tname) {
        
       XML base = genBasicLayout(tname);
        
       XML tab = getTable(tname);
       String title= tab.getValue("desc" ,tname);
        
       XML layout = base.newChild("Layout");
       layout.setValue("border", "inset");
       layout.setValue("title", title);
       layout.setValue("orientation", "vertical");
       
      
       XML buttons = layout.newChild("include");
       buttons.setValue("file", "buttonsdlg.xml");
      
        XML xml = genLayout(tname,"vertical");
        base.add(xml);
       
       
       
       return(base);
        
    }
    
    /**
     * One TextEdit per column not marked global, in the given orientation; unlike the selection
     * layout, insert="false" columns are included here.
     */
    public XML genLayout(String tname,String ori) {
        XML layout = new XML("Layout");

        XML tab = getTable(tname);
        layout.setValue("name",tname);
        layout.setValue("border", "inset");
        layout.setValue("title", tname);
        layout.setValue("orientation", ori);
        
        for (XML child:tab.children()) {
            
            if (child.is("column")) {
                
                // getBoolean without a default is used for global, so an absent flag counts as not
                // global wherever these screens are built.
                if (!child.getBoolean("global")) {

                        layout.add(genTextEdit(child));
                    
                }

            }
            
        }
        
    return(layout);
    }

    /**
     * Get a XML document from sqlAdapter dictionary for a specific table
     *
     * @param adapter SqlAdapter for connection to database
     * @param table table name
     *
     * @return XML in a standar length
     */
    public static XML genrep(SqlAdapter adapter, String table) {

        // The table name is uppercased and its single quotes doubled, so the name stays inside the
        // SQL string literal.
        XML rows = adapter.getRows("select * from information_schema.columns " + 
            " where table_name='" + table.toUpperCase().replace("'", "''") + "'");
        XML xtable = new XML("table");
        xtable.setValue("name", table.toLowerCase());

        for (XML row:rows.children()) {

            XML column = xtable.newChild("column");
            column.setValue("name", row.getValue("column_name"));

            StringBuilder sb = new StringBuilder();
            String type = row.getValue("type_name");
            sb.append(type);

            // varchar(20)

            if (type.equalsIgnoreCase("varchar")) {

                // Only varchar gets a length, written after a space; type varchar with length 20
                // and is_nullable NO gives attr "varchar (20) not null".
                String length = row.getValue("character_maximum_length");
                sb.append(" (" + length + ")");
            }

            // Any is_nullable value other than NO, in any case, leaves the column nullable.
            String isnull = row.getValue("is_nullable");

            if (isnull.equalsIgnoreCase("NO")) {
                sb.append(" not null");
            }
            column.setValue("attr", sb.toString());

        }

        return xtable;
    }

    /**
     * Hace una copia de seguridad de la base de datos en formato SqlData
     * en un directorio
     *
     * @param adapter adapter de la base de datos
     * @param dir directorio donde se guardan las tablas
     */
    public void backupDatabase(SqlAdapter adapter,String dir) {
        
         // Writes each table to dir/name.data through SqlPlain, in sorted order; views are skipped
         // because their rows come from tables.
         for (XML tab:vtable) {
            
        if (tab.is("view")) {
            continue;
        }
         File d = new File(dir);
         trace("Processing " + tab);
         String table = tab.getValue("name");
         String select = "select * from "+table;
         SqlPlain sql = new SqlPlain(adapter,select);
         sql.exec();
         // The file name is the table name plus .data, which restoreDatabase strips off again to
         // find the definition.
         String path = d.getAbsolutePath()+"/"+table+".data";
         sql.toDataFile(path);
     }
        
    }
    
    /**
     * Recreate the database since the SqlData
     *
     * @param adapter adapter para crear la base de datos
     * @param dir directorio donde se encuentran las tablas
     */
    public void restoreDatabase(SqlAdapter adapter, String dir) {
        // The database is rebuilt first, so every table is dropped and re-created, with any values
        // rows, before the data files are loaded.
        createDatabase(adapter);

        
        File d = new File(dir);
        File[] files = d.listFiles();
        for (File file:files) {
            // The table name comes from the file name with every ".data" removed, so customer.data
            // maps to customer.
            String table = file.getName();
            table = table.replace(".data", "");
            XML dml = genDML(table);
            // Files whose name is not a loaded table get null from genDML and are skipped; rows go
            // through the plain insert, keyed by table_id.
            if (dml!=null) {
                String insert = dml.getValue("insert");
                if (file.exists()) {
                    DataFile dfile = new DataFile(file.getAbsolutePath());
                    dfile.openInput();
                    for (int n=0;n<dfile.records();n++) {
                        XML data = dfile.read(n);
                        trace("data " + data);
                        adapter.exec(insert, data);
                    }

                    dfile.close();
                    // Each file's rows are committed as a batch after the last record is inserted.
                    adapter.commit();
                }
            }

        }

    }

    /**
     * Runs the create text from genDDL, then on Oracle, if the table has an id column, drops and
     * re-creates table_seq and table_trg so new rows get keys.
     */
    public void createTable(String name, SqlAdapter adapter) {
        XML table = getTable(name);
            
         XML ddl = genDDL(name);
         String create = ddl.getValue("create");
         adapter.execDDL(create);
         
         // The id column is found by name, ignoring case, before any renaming; if there are
         // several, the last one found is kept.
         XML id = null;
            for (XML child:table.children()) {

                if (child.is("column")) {
                    String cname = child.getValue("name");
                    if (cname.equalsIgnoreCase("id")) {
                        id=child;
                    }
                }

            }
        
         // The sequence and trigger are dropped before they are made, so a repeated run replaces
         // them rather than meeting an existing object.
         if (adapter.is("oracle") && id != null) {

                    adapter.execDDL("drop sequence " + name + "_seq");
                    adapter.execDDL("drop trigger " + name + "_trg");
                    adapter.execDDL(ddl.getValue("sequence"));
                    adapter.execDDL(ddl.getValue("trigger"));
         }
    }
    
    /**
     * Creates the database in a SqlAdapter
     *
     * @param adapter adapter where the database is created
     */
    public void createDatabase(SqlAdapter adapter) {
        // Stored first because genDDL reaches genCreateTable, which reads the dialect from this
        // field. Tables are handled in sorted order: drop, create, insert values rows, and create
        // indexes. Then every view is dropped and created again once all tables exist, and
        // everything is committed.
        this.sqlAdapter = adapter;

        // Todas las tablas
        for (XML tab:vtable) {


            // Views met in the first pass are created from their create text at once, and the
            // second pass re-creates them after all tables are in place.
            if (tab.is("view")) {
                String createview = tab.getValue("create");
                adapter.exec(createview);
                continue;
            }

            if (tab.is("index")) {
                continue;
            }

            trace("Processing " + tab);
            String name = tab.getValue("name");
            XML ddl = genDDL(name);
            String drop = ddl.getValue("drop");

           

            // Each table is dropped before createTable, so its existing rows are lost and only the
            // values rows come back.
            adapter.execDDL(drop);
            createTable(name,adapter);

            for (XML child:tab.children()) {

                // A values child holds sample records; the types from genDML are set on the
                // adapter before the inserts, and each record is bound to the table_id-keyed
                // insert.
                if (child.is("values")) {
                    XML dml = genDML(name);
                    XML types = dml.getChild("types");
                    adapter.setTypes(types);
                    
                    for (XML value:child.children()) {

                        XML res = adapter.exec(dml.getValue("insert"), value);
                        trace("DML " + res);
                    }
                }

                if (child.is("index")) {
                    String createindex = child.getValue("create");
                    adapter.exec(createindex);
                }

            }

        }

        // Vistas a continuación
        for (XML tab:vtable) {

            // Second pass: only views are handled, now that every table exists.
            if (tab.is("table")) {
                continue;
            }
            
            trace("Processing " + tab);
            String name = tab.getValue("name");
            XML ddl = genDDL(name);
            adapter.exec(ddl.getValue("drop"));
            adapter.exec(ddl.getValue("create"));
            
        }

        // Single commit at the end for everything this run did through the adapter.
        adapter.commit();

    }


        /**
         * Like createDatabase, but only tables the adapter reports as missing are created and
         * filled with their values and indexes; existing tables are left alone. Views are still
         * dropped and re-created at the end. The adapter is stored first for the same dialect
         * reason as in createDatabase.
         */
        public void checkDatabase(SqlAdapter adapter) {
        this.sqlAdapter = adapter;

        // Todas las tablas
        for (XML tab:vtable) {

            if (tab.is("view")) {
                continue;
            }

            trace("Processing " + tab);
            String name = tab.getValue("name");

            // check if table exist: a table that is there keeps its rows
            if (adapter.existsTable(name)) {
                continue;
            }

            // The create text is built only after the existence check, so nothing is generated for
            // tables that are already there.
            XML ddl = genDDL(name);
            String create = ddl.getValue("create");
            boolean auto_increment=false;
            // the table's own columns: for Oracle genCreateTable has already taken auto_increment out
            for (XML column:tab.children()) {
                if (column.is("column") && column.getValue("attr","").contains("auto_increment")) {
                    auto_increment=true;
                }
            }
            
            // On Oracle these words are replaced in the create text as well, and any sequence and
            // trigger with the table's names are dropped before the table is created.
            if (adapter.is("oracle")) {
                    create = create.replace("auto_increment", "default 0");
                    create = create.replace("double", "number");
                    create = create.replace("int", "number");

                    adapter.execDDL("drop sequence " + name + "_seq");
                    adapter.execDDL("drop trigger " + name + "_trg");
                }
            
            
            
 
            adapter.execDDL(create);

            // Sequence and trigger are made only when some column is marked auto_increment; the
            // trigger is compiled right after it is created.
            if (adapter.is("oracle") && auto_increment ) {

                adapter.execDDL(ddl.getValue("sequence"));
                adapter.execDDL(ddl.getValue("trigger"));
                adapter.execDDL("alter trigger " + name + "_trg compile");
            }

            // values
            
            for (XML child:tab.children()) {

                if (child.is("values")) {
                    XML dml = genDML(name);
                    XML types = dml.getChild("types");
                    adapter.setTypes(types);
                    
                    for (XML value:child.children()) {

                        XML res = adapter.exec(dml.getValue("insert"), value);
                        trace("DML " + res);
                    }
                }

                if (child.is("index")) {
                    String createindex = child.getValue("create");
                    adapter.exec(createindex);
                }

            }

        }

        // Vistas a continuación
        for (XML tab:vtable) {

            // Views are re-created even when no table was created in this run.
            if (tab.is("table")) {
                continue;
            }
            
            trace("Processing " + tab);
            String name = tab.getValue("name");
            XML ddl = genDDL(name);
            adapter.exec(ddl.getValue("drop"));
            adapter.exec(ddl.getValue("create"));
            
        }

        adapter.commit();

    }

    public static void java(String path) {
        String text = readTextFile(path);
        String[] lines = lines(text);
        XML java = new XML("java");
        java.newChild("imports");
        java.newChild("fields");
        java.setValue("path",path);
        
        for (String line:lines) {
            if (line.startsWith("import")) {
                
            }
        }
    
    }
    
    /**
     * Rewrites each top-level .xml file in the repository directory: an id column is renamed to
     * table_id. When that key column's attr lacks auto_increment, the keyword is placed after "not
     * null", so "int not null" becomes "int not null auto_increment". An attr without "not null"
     * stays as it is.
     */
    public static void refactorID() {
        File dir = new File("repository");
        File[] files = dir.listFiles();
        for (File file:files) {
            if (file.getName().endsWith(".xml")) {
                trace(file);
                XML xml = readXML(file.getAbsolutePath());
                
                for (XML child:xml.children()) {
                    
                    String table = child.getValue("name");
                    for (XML col:child.children()) {
                        
                        String name = col.getValue("name","?");
                        // The rename changes the XML, but name still holds the old value, so the
                        // next test matches both a just-renamed column and one already named
                        // table_id.
                        if (name.equals("id")) {
                            col.setValue("name", table+"_id");
                        }
                        if (name.equals("id") || name.equals(table+"_id")) {
                            String attr = col.getValue("attr","");
                            if (!attr.contains("auto_increment")) {
                                attr=attr.replace("not null", "not null auto_increment");
                                col.setValue("attr", attr);
                            }
                        }
                    }
                    
                }
                
                // Every .xml file read is written back to its own path, whether or not a column
                // changed.
                xml.toFile(file.getAbsolutePath());
                
            }
        }
    }
    
    /**
     * Only the first argument is read; the word refactor runs refactorID, and anything else does
     * nothing.
     */
    public static void main(String[] args) {
        
        
        if (args[0].equals("refactor")) {
            refactorID();
        }
        
    }

}
