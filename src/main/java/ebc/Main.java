package ebc;

import com.evdafen.baton.ISBN;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;

import thinlet.FrameLauncher;
import thinlet.Skinlet;
import thinlet.Thinlet;

public class Main extends Skinlet
{
 private static final String AMAZON_T = "eBookCollector";
 private static final String AMAZON_DEV_T = "YOUR_AMAZON_DEV_TOKEN";
 /**
  * The ISBN is appended at the end exactly as typed, hyphens included.
  */
 private static final String AMAZON_ISBN_URL =
                           "http://xml.amazon.com/onca/xml3?type=heavy"+
                           "&f=xml&t="+AMAZON_T+"&dev-t="+AMAZON_DEV_T+
                           "&AsinSearch=";

 private static final String BLACK = "`a";
 private static final String BOLD = "`1";
 private static final String ITALIC = "`2";
 private static final String NORMAL = "`0";
 private static final int THUMB_HEIGHT = 140;
 private static final int THUMB_WIDTH = 95;

 private DB db;

 private Object
  browsePanel=null,catTree=null,editISBN=null,editPanel=null,
  mainPanel=null,tabbedPane=null;

 private Image noCoverImage;
 private Widgets widgets;
 /**
  * While true, tree clicks only mark the categories of the book being edited and run no search.
  * doNewEntry and doSelect set it; showBrowsePanel and doSelectTab clear it.
  */
 private boolean setCategory = false;

 /**
  * widgets must exist before db.init, because DB reports errors through it. Any failure during
  * setup prints the trace and ends the program.
  */
 public Main()
 {
  try
  {
   widgets = new Widgets(this);

   // We load the main dialog from XML document
   mainPanel =   parse("main.xml");

   // Let's cache some components ..
   tabbedPane =  find(mainPanel,"tabbedpane");
   browsePanel = find(mainPanel,"browsePanel");
   editPanel =   find(mainPanel,"editPanel");
   // The ISBN field is looked up inside editPanel, so editPanel must be found first.
   editISBN =    find(editPanel,"isbn");
   catTree =     find(mainPanel,"catTree");

   // Do not forget to apply the skin
   loadSkin("lib/skins","crystallized");

   // And add our dialog the frame
   add(mainPanel);

   // Database init
   db = new DB();
   db.init(widgets);

   URL url =getClass().getResource("res/nocover.gif");
   noCoverImage = Util.loadImage(url);

   fillTree(catTree,0);
  }
  catch(Throwable t)
  {
   t.printStackTrace();
   System.exit(0);
  }
 }

 /**
  * Builds an UPDATE or INSERT from the non-empty edit fields only, so clearing a field never
  * blanks its column. Returns an empty string if no field has text.
  */
 private String editPanelAsSQL(boolean update)
 {
  StringBuffer sb = new StringBuffer(500);
  // sep starts as a space so the first column follows "SET" or "(" cleanly. It becomes a comma
  // once something has been appended.
  char sep = ' ';

  if(update)
  {
   // We are about to modify a book entry, prepare the SQL UPDATE statement
   for(int i=1;i<DB.FIELDS.length;i++)
   {
    String tmp = getString(find(editPanel,DB.FIELDS[i]),"text");

    if((tmp != null) && (tmp.length() > 0))
    {
     tmp = Util.sqlEscape(tmp);
     sb.append(sep).append(DB.FIELDS[i]).append("='").append(tmp).append('\'');
     sep = ',';
    }
   }

   // A comma here means at least one field was appended.
   if(sep == ',') // Something to update?
   {
    String tmp = getString(find(editPanel,DB.FIELDS[0]),"text");
    tmp = Util.sqlEscape(tmp);
    // The ISBN is left out of SET (the loop starts at 1) and used only in WHERE.
    sb.insert(0,"UPDATE books SET").append(" WHERE isbn='").append(tmp);
    sb.append('\'');
   }
  }
  else // We may have a new book to insert in the DB
  {
   StringBuffer cols = new StringBuffer();
   StringBuffer vals = new StringBuffer();

   // prepare the SQL INSERT statement
   for(int i=0;i<DB.FIELDS.length;i++)
   {
    String tmp = getString(find(editPanel,DB.FIELDS[i]),"text");

    if((tmp != null) && (tmp.length() > 0))
    {
     tmp = Util.sqlEscape(tmp);
     cols.append(sep).append(DB.FIELDS[i]);
     vals.append(sep).append('\'').append(tmp).append('\'');
     sep = ',';
    }
   }

   if(cols.length() > 0)
     sb.append("INSERT INTO books (").append(cols).append(") VALUES (")
       .append(vals).append(')');
  }

  return sb.toString();
 }

 private Object createBrowsePanel(ResultSet res) throws SQLException,
                                                        IOException
 {
  // Column labels are read in upper case.
  String isbn = res.getString("ISBN");
  String author = res.getString("AUTHOR");
  String title = res.getString("TITLE");

  Object panel = create("panel");
  setColor(panel,"background",Color.white);
  setChoice(panel,"halign","fill");
  setBoolean(panel,"border",true);

  // Try to find book cover (#ISBN.jpg)
  URL iconURL = getClass().getResource("/data/"+isbn+".jpg");
  Image image;

  if(iconURL != null)
    image = Util.loadImage(iconURL);
  else
    image = noCoverImage; // set default image

  Object icon = create("button");
  setColor(icon,"background",Color.white);
  // The ISBN goes in the button name so doSelect(this.name) receives it.
  setString(icon,"name",isbn);
  setChoice(icon,"type","link");
  setIcon(icon,"icon",image);
  setInteger(icon,"width",THUMB_WIDTH);
  setInteger(icon,"height",THUMB_HEIGHT);
  setMethod(icon,"action","doSelect(this.name)",browsePanel,this);

  Object textarea = create("textarea");
  setColor(textarea,"background",Color.white);
  setBoolean(textarea,"styled",true);
  setBoolean(textarea,"editable",false);
  setBoolean(textarea,"border",false);
  setChoice(textarea,"halign","fill");
  setInteger(textarea,"columns",50);
  setString(textarea,"text",BLACK+BOLD+title+NORMAL+"\nBy "
            +author+"\n"+ITALIC+"ISBN: "+isbn+"\n\n"
            +"`b<- Click to open details");

  add(panel,icon);
  add(panel,textarea);

  return panel;
 }

 /**
  * Replaces all of the book's mappings: delete first, then insert the current selection.
  */
 private void saveCategory(String isbn)
 {
  Object[] selected = getSelectedItems(catTree);
  String key = Util.sqlEscape(isbn);

  // We must remove ALL mapings for this book, since we (user may) unselect
  // some categories or select new ..
  db.update("DELETE FROM mappings WHERE isbn='"+key+'\'');

  if((selected != null) && (selected.length > 0))
  {
   for(int i=0;i<selected.length;i++)
   {
    String cid = getString(selected[i],"name");
    // cid goes in unquoted because node names are numeric category ids set in fillTree.
    db.update("INSERT INTO mappings VALUES("+cid+",'"+key+"')");
   }
  }
  else // in case the user has not selected at least 1 category we will put
       // this one to 'Root' category (0)
  {
   db.update("INSERT INTO mappings VALUES(0,'"+key+"')");
  }
 }

 /**
  * Fills one empty edit field from every xmlNode child of details, joined by ", ". Callers must
  * pass string literals, because fieldName is compared with ==.
  */
 private void setField(Object details, String fieldName, String xmlNode)
 {
  Object field = find(editPanel,fieldName);

  // Only empty fields will be filled!
  if(getString(field,"text").length() > 0)
    return;

  StringBuffer sb = new StringBuffer();
  int count = Thinlet.getDOMCount(details,xmlNode);

  for(int i=0;i<count;i++)
  {
   Object node = Thinlet.getDOMNode(details,xmlNode,i);
   sb.append(Thinlet.getDOMText(node));
   if(i<count-1)
     sb.append(", ");
  }

  String s = sb.toString(); // Author is always xxx, yyy

  if((fieldName == "abstract") && (s != null) && (s.length() > 0))
  {
   s = Util.clearXML(s);
  }

  if((fieldName == "year") && (s != null) && (s.length() > 0))
  {
   // Keeps the text after the last comma. For example, "01 March, 1999" becomes "1999".
   int i = s.lastIndexOf(',');

   if(i!=-1)
     s = s.substring(i+1).trim(); // for publishing date
  }

  if((fieldName=="price") && (s != null) && (s.length() > 0))
  {
   // For example, "$12.95" becomes "12.95".
   s = s.substring(1); // let's kick the '$' sign
  }

  setString(field,"text",s);
 }

 /**
  * Clears old results and the tree selection, and turns category search back on.
  */
 private void showBrowsePanel()
 {
  setCategory = false;
  removeAll(browsePanel);
  cleanTreeSelection();
  setBoolean(editPanel,"visible",false);
  setBoolean(browsePanel,"visible",true);
 }

 private void cleanTreeSelection()
 {
  Object[] selected = getSelectedItems(catTree);

  for(int i=0;(selected != null) && (i < selected.length);i++)
  {
   setBoolean(selected[i],"selected",false);
  }
 }

 /**
  * warnIfEmpty shows a message only when db.query returns null.
  */
 private void displaySearchResult(String query, boolean warnIfEmpty)
 {
  ResultSet res = db.query(query);

  if(res != null)
  {
   showBrowsePanel();

   try
   {
    while(res.next())
    {
     add(browsePanel,createBrowsePanel(res));
    }

    res.close();
   }
   catch(Exception e)
   {
    widgets.error("Opps, invalid search results?",e);
   }
  }
  else if(warnIfEmpty)
  {
   widgets.error("Your search did not returned result",null);
  }
 }

 /**
  * Recursively adds the categories whose PID is pid. Node names hold the CID, which find and the
  * SQL in other handlers rely on.
  */
 private void fillTree(Object parent, int pid)
 {
  if(pid == 0) // this is first round, let's create 'Root' node
  {
   Object node = create("node");
   // Name "0" matches the root id that saveCategory falls back to.
   setString(node,"name","0");
   setString(node,"text","Root");

   add(parent,node);

   parent = node; // set new parent
  }

  ResultSet res = db.query("SELECT * FROM categories WHERE PID="+pid);

  if(res != null)
  {
   try
   {
    while(res.next())
    {
     int categoryId = res.getInt("CID");
     String categoryName = res.getString("NAME");

     Object node = create("node");
     setString(node,"name",""+categoryId);
     setString(node,"text",categoryName);

     // avoid infinite loop when we have categoryId == 0 (Root category)
     if(pid != categoryId)
       fillTree(node,categoryId); // add all sub-categories of categoryId

     add(parent,node);
    }

    res.close();
   }
   catch (SQLException e)
   {
    widgets.error("Unable to fill in categories tree",e);
   }
  }
 }

 // Event handler: fills the empty fields with book details from Amazon
 public void doAmazon()
 {
  // Only empty fields are filled, but the url field is always overwritten. Fields set before an
  // exception stay filled.
  String isbn = getString(editISBN,"text");

  if(ISBN.check(isbn))
  {
   String searchUrl = AMAZON_ISBN_URL+isbn;

   try
   {
    Object o = parseDOM(new URL(searchUrl).openStream());
    Object details = Thinlet.getDOMNode(o,"Details",0);

    setField(details,"title","ProductName");
    setField(details,"year","ReleaseDate");
    setField(details,"publisher","Manufacturer");
    setField(details,"abstract","ProductDescription");
    setField(details,"price","ListPrice");
    setString(find(editPanel,"url"),"text","http://www.amazon.com/exec/obidos/ASIN/"+isbn);

    // Set image "icon"
    o = Thinlet.getDOMNode(details,"ImageUrlMedium",0);

    String iconURL = Thinlet.getDOMText(o);
    // The cover is saved under the same data/<isbn>.jpg name that the browse and detail views look
    // up.
    URL savedImage = Util.saveStream(iconURL,"data/"+isbn+".jpg");

    setIcon(find(editPanel,"icon"),"icon",Util.loadImage(savedImage));

    // Authors and KeyPhrases are nested, so setField gets the inner node.
    o = Thinlet.getDOMNode(details,"Authors",0);
    setField(o,"author","Author");

    o = Thinlet.getDOMNode(details,"KeyPhrases",0);
    setField(o,"keywords","KeyPhrase");

    o = null;
    details = null;
   }
   catch(Exception e)
   {
    widgets.error("Unable to retrive book details from Amazon!",e);
   }
  }
  else
  {
   widgets.error("You have entered invalid ISBN",null);
  }

 }

 // Event handler: deletes the current book
 public void doDelete()
  {
   // The mappings are deleted even when no book row was removed.
   String isbn = getString(editISBN,"text");
   String key = (isbn != null) ? Util.sqlEscape(isbn) : isbn;
   String sql = "DELETE FROM books WHERE isbn='"+key+'\'';

   if(0 == db.update(sql))
     widgets.error("Unable to delete book with ISBN #"+isbn,null);
   
   // Now let's remove the entries form mapings table, to keep database clean
   sql = "DELETE FROM mappings WHERE isbn='"+key+'\'';
   db.update(sql);
    
   // return to browse panel
   showBrowsePanel();
  }

 // Event handler: clears the edit panel for a new entry
 public void doNewEntry()
 {
  // Resets every field and the cover, so a book with no cover or no row shows blanks.
  setIcon(find(editPanel,"icon"),"icon",noCoverImage);

  for(int i=0;i<DB.FIELDS.length;i++)
  {
   String fieldName = DB.FIELDS[i];
   setString(find(editPanel,fieldName),"text","");
  }

  cleanTreeSelection();

  setCategory = true;
  setBoolean(editPanel,"visible",true);
  setBoolean(browsePanel,"visible",false);
 }

 // Event handler: saves the current book
 public void doSave()
 {
  // The existence check decides between UPDATE and INSERT. A failed lookup is silent and falls
  // back to INSERT.
  String isbn = getString(editISBN,"text");

  if((isbn == null) || ((isbn.length() == 0)) || !(ISBN.check(isbn)))
  {
   widgets.error("You have entered invalid ISBN",null);
   return;
  }

  // By default next writing operation will be considered INSERT
  // unless database returns has corresponding entry
  boolean useUpdate = false;

  try
  {
      ResultSet res = db.query("SELECT * FROM books WHERE isbn='"+
                               Util.sqlEscape(isbn)+'\'',false);

      useUpdate = (res != null) && res.next();

      if(res != null)
        res.close();
  }
  catch(SQLException e)
  {
   useUpdate = false;
  }

  // Categories are saved and the view is switched only when a book row changed.
  if(0 != db.update(editPanelAsSQL(useUpdate)))
  {
   saveCategory(isbn);
   showBrowsePanel();
   setInteger(tabbedPane,"selected",0); // browse
  }
 }

 // Event handler: searches the books
 public void doSearch(boolean isbn,boolean keywords,boolean author,
                      boolean title,boolean exactSearch,
                      boolean searchAll,String searchText)
 {
  // In LIKE mode the text is wrapped in % before the numeric test, so numeric fields join the
  // search only for exact searches.
  if((searchText == null) || (searchText.length() == 0))
  {
   widgets.error("Please fill in the search box",null);
   return;
  }

  searchText = Util.sqlEscape(searchText);

  StringBuffer query = new StringBuffer("SELECT * FROM books WHERE ");
  String compare = exactSearch ? "=" : " LIKE ";

  if(!exactSearch)
    searchText = '%'+searchText+'%';

  boolean isDigit;

  try
  {
   Double.valueOf(searchText);
   isDigit = true;
  }
  catch(NumberFormatException e)
  {
   isDigit = false;
  }

  if(searchAll)
  {
   for(int i=0;i<DB.FIELDS.length;i++)
   {
    // numeric fields are searched only for numeric input
    if(isDigit || (!DB.FIELDS[i].equals("year") &&
                   !DB.FIELDS[i].equals("number") &&
                   !DB.FIELDS[i].equals("price") &&
                   !DB.FIELDS[i].equals("size") ) )
    {
      // This works only because isbn, at index 0, is never skipped by the numeric filter.
      if(i != 0) // no OR before the first field
        query.append(" OR ");

      query.append(DB.FIELDS[i]).append(compare).append('\'')
           .append(searchText).append('\'');
    }
   }
  }
  else
  {
   // The first true flag picks the column.
   if(isbn)
     query.append("isbn");
   else if(keywords)
     query.append("keywords");
   else if(author)
     query.append("author");
   else if(title)
     query.append("title");

   query.append(compare).append('\'').append(searchText).append('\'');
  }

  displaySearchResult(query.toString(),true);
 }

 // Event handler for details link (thumbnail + book details)
 public void doSelect(String isbn)
 {
  // doNewEntry runs first, clearing the fields and setting setCategory before the tree selection
  // changes below.
  doNewEntry();
  String key = (isbn != null) ? Util.sqlEscape(isbn) : isbn;
  ResultSet res = db.query("SELECT * FROM books WHERE isbn='"+key+'\'');

  // set the thumbnail  ?
  URL url = getClass().getResource("/data/"+isbn+".jpg");

  if(url != null)
  {
   try
   {
    setIcon(find(editPanel,"icon"),"icon",Util.loadImage(url));
   }
   catch(IOException e)
   {
    // do nothing in case of error
   }
  }

  if(res != null)
  {
   try
   {
    // If no row exists, the getString calls throw, and the error dialog is shown.
    res.next();

    // set all fields base on the result we got
    for(int i=0;i<DB.FIELDS.length;i++)
    {
     String fieldName = DB.FIELDS[i];
     setString(find(editPanel,fieldName),"text",
               res.getString(fieldName.toUpperCase()));
    }

    res.close();

    setCategory = true; // no handling by catTree when we show edit dialog

    cleanTreeSelection();
    setInteger(tabbedPane,"selected",0);

    // select all categories this book belongs to
    ResultSet cats = db.query("SELECT cid FROM mappings WHERE isbn='"+key+
                              '\'',false);

    // The categories query runs only after the book row has been read and res closed.
    if(cats != null)
    {
     while(cats.next())
     {
      int cid = cats.getInt("CID");
      Object node = find(catTree,""+cid);
      setBoolean(node,"selected",true);
     }

     cats.close();
    }
   }
   catch (SQLException e)
   {
    widgets.error("Database error, book is missing?",e);
   }
  }
 }

 // Event handler: returns to the browse panel
 public void doSelectTab()
 {
  setCategory = false;
  setBoolean(editPanel,"visible",false);
  setBoolean(browsePanel,"visible",true);
 }

 // Event handler before category is selected (to filter node selection)
 public void doSelectCategory()
 {
  // Lists the books in the clicked category. The node name is a numeric CID, so it goes in
  // unquoted.
  Object selected = getSelectedItem(catTree);

  if((selected != null) && !setCategory)
  {
   String name = getString(selected,"name");
   displaySearchResult("SELECT * FROM books,mappings "+
                       "WHERE books.isbn=mappings.isbn "+
                       "AND mappings.cid="+name,false);
   setBoolean(selected,"selected",true); // keep the node selected
  }
 }

 // Event handler on catTree popup
 public void doPopupCategory(String action)
 {
  // result serves as the prompt, then the user's answer, then the SQL. A null answer skips both
  // the change and the tree rebuild.
  String result = null;
  Object selected = getSelectedItem(catTree);
  String cid = getString(selected,"name");
  String name = getString(selected,"text");

  if(action.equals("delete"))
  {
   result="Delete category '"+name+"'?";
   result = widgets.confirm(result,null);

   if(result != null)
   {
    // Only this category and its mappings are removed. Sub-categories keep their pid.
    result = "DELETE FROM categories WHERE cid="+cid;
    db.update(result);

    result = "DELETE FROM mappings WHERE cid="+cid;
    db.update(result);
   }
  }
  else if(action.equals("rename"))
  {
   result="Renaming '"+name+"' to:";
   result = widgets.confirm(result,name);

   if(result != null)
   {
    result = "UPDATE categories SET name='"+Util.sqlEscape(result)+
              "' WHERE cid="+cid;
    db.update(result);
   }
  }
  else if(action.equals("add"))
  {
   result="New sub-category of '"+name+'\'';
   result = widgets.confirm(result,"new category name");

   if(result != null)
   {
    // The new category takes the selected node's cid as its parent.
    result = "INSERT INTO categories (pid, name) VALUES("+
             cid+",'"+Util.sqlEscape(result)+"')";
    db.update(result);
   }
  }

  if(result != null)
  {
   removeAll(catTree);
   fillTree(catTree,0);
  }
 }

 public static void main(String[] args)
 {
  new FrameLauncher("eBookCollector (http://project.example)",
                    new Main(),800,480);
 }
}
