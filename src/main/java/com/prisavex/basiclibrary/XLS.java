/*
 * Keeps a workbook in memory as an array of sheets, each holding its cells as XML nodes in a
 * hashtable keyed "row<r>col<c>" and its column views under "col<c>". read fills this model from a
 * file through jxl and save writes it back out, sheet by sheet. getCell, newCell, setValue and
 * getValue act on the current sheet, which setCurrent picks by also rebinding the shared hcell
 * field. processSQL and both process methods read only the first sheet of a file. They turn its
 * rows into XML, guided by a pattern, and either pass each row to an SqlCall or collect the rows
 * under one root.
 */
package com.prisavex.basiclibrary;

import com.prisavex.basiclibrary.sql.SqlCall;

import java.io.File;
import java.util.Hashtable;

import jxl.Cell;
import jxl.CellType;
import jxl.CellView;
import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class XLS extends Texts{
  /**
   * Maps sheet name to sheet, filled by read and newSheet; the sheet made by the constructor is
   * not entered here.
   */
  Hashtable<String,sheet> hsheet = new Hashtable(); 
  sheet[] sheet;
  sheet current;
  /**
   * Always the same table as current.hcell, since only setCurrent assigns it, so cell calls land
   * in the current sheet.
   */
  Hashtable<String,XML> hcell;
  /**
   * Parallel to type: index i pairs a CellType with its name, e.g. NUMBER_FORMULA with "formula";
   * getType and getCellType rely on this order.
   */
  CellType[] typec ={ CellType.LABEL, CellType.NUMBER, CellType.NUMBER_FORMULA , CellType.DATE };
  String[] type={"string","number","formula","date"};
  XML currentXML;

  public XLS()
  {
    sheet = new sheet[1];
    current = new sheet("sheet1"); 
    sheet[0]=current; 
    setCurrent(current); 
  }

  /**
   * Types not in typec, such as BOOLEAN or EMPTY, come back as "string".
   */
  public String getType(CellType n)
  {
    for (int i=0; i<typec.length; i++)
      if (n==typec[i]) return type[i];
    return "string";
  }

  /**
   * Matching ignores case, so "Number" gives NUMBER; unknown names give LABEL.
   */
  public CellType getCellType(String stype)
  {
    for (int i=0; i<type.length; i++)
      if (type[i].equalsIgnoreCase(stype)) return typec[i];
    return CellType.LABEL;
  }

  /**
   * Returns false if jxl cannot open the file; otherwise it replaces the sheet array and hsheet
   * with the file's sheets.
   */
  public boolean read(String path)
  {
    File f = new File(path); 
    hsheet.clear();
    Workbook book = null; 
    try {
      book = Workbook.getWorkbook(f);
    }
    catch (Exception e)  { 
      return false;
    }  
    Sheet[] s = book.getSheets();

    sheet = new sheet[s.length];
    for (int i=0; i<s.length; i++)
    { 
      String sid = s[i].getName();
      sheet[i]= new sheet(sid);
      hsheet.put(sid, sheet[i]); 
      // Set before any cell is added so that hcell points at the new sheet's table.
      setCurrent(sheet[i]);
      current.rows = s[i].getRows();
      current.cols = s[i].getColumns();

      currentXML = new XML("sheet");
      currentXML.setValue("file", f.getAbsolutePath()); 

      for (int c=0; c<current.cols; c++)
      {
        CellView cw = s[i].getColumnView(c);
        XML col = new XML("column");
        col.setValue("name", "col"+c);
        col.setValue("size", cw.getSize());
        CellFormat fmt = cw.getFormat();
        if (fmt != null)
        {
          col.setValue("format", fmt.getFormat().getFormatString());  
          col.setValue("alignment", fmt.getAlignment().getDescription());
        }
        // Column keys such as "col3" share hcell with cell keys such as "row0col3" without
        // colliding.
        hcell.put("col"+c, col);
      } 

      for (int r=0; r<s[i].getRows(); r++)
      {
        Cell[] row = s[i].getRow(r);

        for (int c=0; c<row.length; c++)
        { 
          CellType t = row[c].getType();
          // Empty cells get no node; getCell creates one later if it is asked for.
          if (t==CellType.EMPTY) continue;

          XML cell = newCell(r, c);  
          cell.setValue("type", getType(t));

          cell.setValue("value", row[c].getContents());
          if (t==CellType.NUMBER_FORMULA)
          {
            FormulaCell fr = (FormulaCell)row[c]; 
            try {
              // If the formula text cannot be read, the trace is printed and the cell keeps only
              // its displayed value.
              cell.setValue("formula", fr.getFormula());
            }
            catch (Exception e) { 
              e.printStackTrace(); 
              e.printStackTrace(System.out);
            }
          }  
          trace("CELL "+cell);
        }
      }    
      setCurrent(sheet[0]);
    }
    book.close(); 
    return true;
  }

  // false when the file is not a workbook that can be read
  public boolean processSQL(String file,XML pattern,SqlCall insert) { 
    // Keys are row numbers as text, e.g. "3" for the fourth row, so each row is looked up once
    // below.
    Hashtable<String,XML> hignore = new Hashtable();
    XML ignores = pattern.getChild("ignore");
    XML data = pattern.getChild("data");
    
    for (XML ign:ignores.children()) 
    {
      int row = ign.getInteger("row");
      hignore.put(row+"",ign);
    }
    
    File f = new File(file); 
    hsheet.clear();
    WorkbookSettings ws = new WorkbookSettings(); 
    ws.setEncoding("Cp1252"); 
    Workbook book = null;
    try {
    book= Workbook.getWorkbook(f,ws);
    } catch(Exception e)
    {
      return false;
    }

    Sheet[] s = book.getSheets();

    // Only the first sheet is read.
    Sheet act = s[0];
         
      for (int i=0; i<act.getRows(); i++) 
      { 
          int lastcol = 0;
          
          Cell[] cells = act.getRow(i);
          String key = i+"";
          XML ignore =  hignore.get(key);
          // Rows listed under ignore lead to no insert.
          if (ignore!=null)
           {
              for (XML child:ignore.children())
              {
                 String prop= child.getValue("data");
                 int col = child.getInteger("col");
                 Cell cell = col < cells.length ? cells[col] : null; 
              }
        } 
        else 
        {
                 XML row = new XML("row");
                 for (XML cell:data.children())
                 {
                     String name = cell.getValue("name");
                     // Without a "col" attribute the column follows the previous one: cols 2,
                     // unset, unset give 2, 3, 4, and a first unset col gives 1.
                     int col = cell.getInteger("col",lastcol+1);
                     lastcol = col;
                     
             
                      // a row's trailing empty cells are not in its array
                      Cell c = col < cells.length ? cells[col] : null;
                      String content = c == null ? "" : c.getContents();
                      CellType type  = c == null ? CellType.EMPTY : c.getType();
                      
                    String typec = cell.getValue("type","string");
                    
                      // A cell is stored as a double if jxl marks it numeric or if the pattern
                      // says "number"; any other cell is stored as its text.
                      if (type==CellType.NUMBER || typec.equals("number"))
                      {
                          double d =  number(content);
                          row.setValue(name, d);
                      } else {
                          row.setValue(name, content);
                      }
                 } 
                 // One insert per kept row, carrying one value per data child.
                 insert.exec(row);
        }
      }
      
    book.close();  
    return true;
  }
  
  /**
   * Builds one "row" child per row of the first sheet, with one "cell" child per cell, each
   * holding "value"; returns null if the file cannot be opened.
   */
  public XML process(String file) { 
    XML xml = new XML("xml");
    
    File f = new File(file); 
    hsheet.clear();
    WorkbookSettings ws = new WorkbookSettings(); 
    ws.setEncoding("Cp1252"); 
    Workbook book = null;
    try {
    book= Workbook.getWorkbook(f,ws);
    } catch(Exception e)
    {
      return null;
    }

    Sheet[] s = book.getSheets();

    Sheet act = s[0];
        
      for (int i=0; i<act.getRows(); i++) 
      { 
          
          Cell[] cells = act.getRow(i);
           XML row = xml.newChild("row");
           for (Cell cell:cells) {
               XML xcell = row.newChild("cell");
                String content = cell.getContents();
                CellType type  = cell.getType();
                String name = "value";
                if (type==CellType.NUMBER || typec.equals("number")) {
                    // Numeric cell contents are turned into a double by number before storing.
                    double d =  number(content);
                    xcell.setValue(name, d);
                } else
                {
                  xcell.setValue(name, content);
                }
           }
      }
      
    book.close();  
    
    return xml;
}
        
  /**
   * Works like processSQL but collects the rows under the returned root, or returns null if the
   * file cannot be opened.
   */
  public XML process(String file,XML pattern) { 
    int lastcol = 0;
    XML xml = new XML("xml");
    
    Hashtable<String,XML> hignore = new Hashtable();
    XML ignores = pattern.getChild("ignore");
    XML data = pattern.getChild("data");
    
    for (XML ign:ignores.children()) 
    {
      int row = ign.getInteger("row");
      hignore.put(row+"",ign);
      }
    
    File f = new File(file); 
    hsheet.clear();
    WorkbookSettings ws = new WorkbookSettings(); 
    ws.setEncoding("Cp1252"); 
    Workbook book = null;
    try {
    book= Workbook.getWorkbook(f,ws);
    } catch(Exception e)
    {
      return null;
    }

    Sheet[] s = book.getSheets();

    Sheet act = s[0];
         
      for (int i=0; i<act.getRows(); i++) 
      { 
          
          Cell[] cells = act.getRow(i);
          String key = i+"";
          XML ignore =  hignore.get(key);
          if (ignore!=null)
           {
                 for (XML child:ignore.children())
                     {
                         String prop= child.getValue("data");
                         int col = child.getInteger("col");
                         Cell  c= col < cells.length ? cells[col] : null; 
                         // An ignored row's cells become values on the root, e.g. a child with
                         // data "title" and col 0 copies column 0 as "title"; missing cells are
                         // skipped.
                         if (c != null)
                           xml.setValue(prop, c.getContents());
                         } 
        } 
        else
            {
                 XML row = xml.newChild("row");
                 // Reset per row so that default column numbering starts again at 1.
                 lastcol = 0;
                 for (XML cell:data.children())
                 {
                     String name = cell.getValue("name");
                     int col = cell.getInteger("col",lastcol+1);
                     lastcol = col;
                     // a row's trailing empty cells are not in its array
                     Cell c = col < cells.length ? cells[col] : null;
                     String content = c == null ? "" : c.getContents();
                     CellType type  = c == null ? CellType.EMPTY : c.getType();
                     String typec = cell.getValue("type","string");
                    
                      if (type==CellType.NUMBER || typec.equals("number"))
                      {
                          double d =  number(content);
                          row.setValue(name, d);
                      } 
                      else
                      {
                          row.setValue(name, content);
                      }
                 }
        }
      }
      
    book.close();  
    
    return xml;
}
        
  /**
   * Writes every sheet in array order; exceptions are printed, not thrown, so the caller gets no
   * sign of failure.
   */
  public void save(String path)
  {
    File f =new File(path);
    try {
      WritableWorkbook book = Workbook.createWorkbook(f); 
      for (int i=0; i<sheet.length; i++)
        write(book, sheet[i], i);  
      book.write();
      book.close();
    } 
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void write(WritableWorkbook book, sheet xlsSheet, int n) { 
    // Makes this sheet current so hcell reads its cells; after save the last sheet written stays
    // current.
    setCurrent(xlsSheet);
    WritableSheet s = book.createSheet(xlsSheet.id, n);

    for (int c=0; c<xlsSheet.cols; c++)
    {
      // Column widths come from the "col" nodes that read stored.
      XML col = hcell.get("col"+c);
      if (col!=null)
      {
        CellView cw = new CellView();
        cw.setSize(col.getInteger("size")); 
        s.setColumnView(c, cw);
      }
    }

    for (int r=0; r<xlsSheet.rows; r++)
    {
      for (int c=0; c<xlsSheet.cols; c++)
      {
        String id = "row"+r+"col"+c;
        // Positions with no node are left blank in the output.
        XML cell = hcell.get(id);
        if (cell != null)
        {
          String value = cell.getValue("value");
          String type = cell.getValue("type"); 

          CellType t = getCellType(type);
          if (t==CellType.NUMBER_FORMULA)
          {
            try {
              String formula =cell.getValue("formula");
              // jxl takes column before row.
              Formula fm = new Formula(c, r, formula); 
              s.addCell(fm);
            } 
            catch(Exception e)
            {
              e.printStackTrace();
            }
          } else if (t==CellType.NUMBER)
          {
            try
            {
              jxl.write.Number nm=new jxl.write.Number(c, r, number(value));
              s.addCell(nm);
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          } else     
          {
            try
            {
              Label sm=new Label(c, r, value);
              s.addCell(sm);
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Appends a sheet and makes it current; a repeated label replaces the hsheet entry, but both
   * sheets stay in the array.
   */
  public void newSheet(String label)
  {
    sheet[] n = new sheet[sheet.length+1];
    for (int i=0; i<sheet.length; i++) n[i]=sheet[i];
    n[sheet.length] = new sheet(label);
    hsheet.put(label, n[sheet.length]);
    setCurrent(n[sheet.length]);
    sheet = n;
  }

  public void setCurrent(sheet s)
  {
    current = s;
    hcell = current.hcell;
  }

  public void setCurrent(int n)
  {
    setCurrent(sheet[n]);
  }

  /**
   * Never returns null: a missing cell is created empty, which also grows the sheet's row and
   * column counts.
   */
  public XML getCell(int row, int col)
  {
    String id = "row"+row+"col"+col; 
    XML xml = hcell.get(id);
    if (xml==null) return newCell(row, col);
    return xml;
  }

  /**
   * Grows the bounds to cover the cell, e.g. row 4 on a sheet of 2 rows makes rows 5; any existing
   * node at that position is replaced.
   */
  public XML newCell(int row, int col) { 
    if (row>current.rows-1) current.rows=row+1; 
    if (col>current.cols-1) current.cols=col+1;  

    String id = "row"+row+"col"+col;
    XML xml = new XML("cell");
    xml.setValue("row", row);
    xml.setValue("col", col);
    xml.setValue("type", "string");
    xml.setValue("value", "");
    hcell.put(id, xml);
    return xml;
  }

  public XML newCell(int row, int col, String value)
  {
    XML cell = newCell(row, col); 
    cell.setValue("value", value);
    return cell;
  }

  public XML newCell(int row, int col, double value)
  {
    XML cell = newCell(row, col); 
    // Marked as number so that write stores it as a numeric cell and not as a label.
    cell.setValue("type", "number");
    cell.setValue("value", value);
    return cell;
  }

  public void setValue(int row, int col, String value)
  {
    XML cell = getCell(row, col); 
    cell.setValue("value", value);
  }

  public String getValue(int row, int col)
  {
    return getCell(row, col).getValue("value");
  }

  /**
   * One sheet's name, cell table and bounds; rows and cols only grow, through read or newCell.
   */
  public class sheet { 
    String id;
    Hashtable<String,XML> hcell = new Hashtable();
    int rows = 0;
    int cols = 0;
    public sheet(String id) 
    { 
      this.id = id;
    }
  }

  /**
   * The config XML gives file, first and last rows and one child per column with "name" and "c";
   * last 0 means every row of the current sheet.
   */
  public static void analize(String arg)
  {
    XML xml = readXML(arg);
    String file = xml.getValue("file");
    XLS excel = new XLS();
    excel.read(file);

    int first = xml.getInteger("first");
    int last = xml.getInteger("last");
    if (last==0) last=excel.current.rows;

    XML[] col = xml.getChilds();

    for (int r=first; r<last; r++)
    {
      for (int c=0; c<col.length; c++)
      {
        int i = col[c].getInteger("c");
        // getCell creates nodes for absent cells, so each traced value is at least the empty
        // string.
        XML cx = excel.getCell(r, i);
        trace(col[c].getValue("name")+" ="+cx.getValue("value"));
      }
    }
  }

  public static void copy(String from, String to)
  {
    XLS excel = new XLS();
    excel.read(from);
    excel.save(to);
  }

  /**
   * arg[0] picks the action: "copy" needs source and target paths, "analize" needs a config path.
   */
  public static void main(String[] arg)
  {
    if (arg[0].equals("copy")) copy(arg[1], arg[2]); 
    if (arg[0].equals("analize")) analize(arg[1]);
  }
}
