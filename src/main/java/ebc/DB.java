/*
 * Opens an embedded HSQLDB database at data/ebooksdb and runs SQL for the caller, reporting
 * failures through Widgets. init must run first; it opens one connection and one statement that
 * every later query and update reuses. If a probe of the categories table throws, it builds the
 * schema from the bundled initdb.sql.
 */
package ebc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.jdbcDriver;

public class DB
{
 public static final String[] FIELDS =
 {
  "isbn","author","title","year","publisher","volume","number","series",
  "edition","note","abstract","keywords","language","issn","lccn",
  "price","size","url"
 };

 private static final String DATABASE_PATH = "data/ebooksdb";
 private static final String INIT_SQL_PATH = "initdb.sql";

 private Connection connection = null;
 private Statement statement = null;
 private Widgets widgets;

 public void init(Widgets widgets) throws SQLException
 {
  this.widgets = widgets;

  // A second init call only replaces widgets; the open connection is kept.
  if(connection == null)
  {
   new jdbcDriver(); // force a class loading
   connection = DriverManager.getConnection("jdbc:hsqldb:"+DATABASE_PATH,
                                            "sa","");
   statement = connection.createStatement();

   try // Check if the database build succesfull
   {
    statement.clearWarnings();
    ResultSet res = statement.executeQuery(
                                    "SELECT LIMIT 0 1 * FROM categories");
    res.close();
   }
   catch(SQLException e) // looks like we failed, lets try to create
   {
    update(loadSql());
   }
  }
 }

 public ResultSet query(String sql)
 {
  return query(sql,true);
 }

 public ResultSet query(String sql, boolean showError)
 {
  ResultSet r;

  try
  {
   statement.clearWarnings();
   // All calls share one Statement, so a ResultSet returned here is closed by the next query or
   // update.
   r = statement.executeQuery(sql);
   if(!r.wasNull())
     return r;

   r.close();
  }
  catch(SQLException e)
  {
   // With showError false, a failure is silent and only the null return shows it.
   if(showError)
     widgets.error("SQL Query failed",e);
  }

  return null;
 }

 public int update(String sql)
 {
  int r=0;

  try
  {
   statement.clearWarnings();
   // Returns the affected row count; a failed update also returns 0.
   r = statement.executeUpdate(sql);
  }
  catch(SQLException e)
  {
   widgets.error("SQL Update Query failed",e);
  }

  return r;
 }

 private String loadSql()
 {
  byte[] bs;

  try
  {
   // The resource path is resolved relative to the ebc package.
   bs = Util.getBytes(getClass().getResource(INIT_SQL_PATH));
  }
  catch (IOException e)
  {
   return "";
  }
  return new String(bs);
 }
}
