/*
 * Runs a bound Android service that keeps one jTDS connection to a SQL Server database and offers
 * login, query, update and disconnect calls through the IScript binder. Login stores the
 * credentials in fields so that query() and insert() can reconnect on their own. Each of those
 * makes at most two passes, disconnecting after an error so the next pass logs in again. The
 * synchronized binder methods all lock the same stub, so they run one at a time.
 */
package com.fs.jtds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONException;

public class jtdsServer extends Service {
	/**
	 * The single shared connection; null means not yet logged in, or dropped after an error.
	 */
	Connection conn = null;
	
	/**
	 * Saved by Login and reused by login() whenever a reconnect is needed.
	 */
	String Server;
	String Database;
	String User;
	String Password;
	
	private final IScript.Stub binder = new IScript.Stub()
	{
		@Override
		public synchronized int Login( String server, String database, String user, String password )
		{
			// Returns 6 when a connection already exists, leaving the stored credentials
			// unchanged. Otherwise it returns login()'s code: 1 connected, 2 driver class missing,
			// 3 SQL error.
			int ans = -1;
			
			if (conn != null)
			{
				ans = 6;
			}
			else
			{	
				Server = server;
				Database = database;
				User = user;
				Password = password;
			
				ans = login();
			}
			
			return ans;
		}
		
		@Override
		public synchronized String Query( String sql ) throws RemoteException
		{
			String ans = null;
			
			// Returns null when no one has logged in, which callers can tell apart from the empty
			// string query() returns on failure.
			if (conn != null && sql != null)
				ans = query( sql );
			
			return ans;
		}	
		
		@Override
		public synchronized void Disconnect() throws RemoteException
		{
			disconnect();
		}

		@Override
		public synchronized int Insert(String sql) throws RemoteException {
			int ans = -1;
			
			if (conn != null && sql != null)
				ans = insert( sql );
			
			return ans;
		}

		// Not synchronized itself, but it calls the synchronized Query, so the callback gets JSON
		// text, an empty string, or null.
		@Override
		public void executeScript(String script, IScriptResult cb)
				throws RemoteException {
			cb.onResult( Query( script ) );
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		disconnect();
		super.onDestroy();
	}
	
	// =================================
	// Methods to provide SQL abstraction
	// =================================
	
	private int login()
	{
		// Starts at 2 because a ClassNotFoundException leaves it untouched, so 2 reports a missing
		// driver.
		int ans = 2;
		final String driver="net.sourceforge.jtds.jdbc.Driver";
		final String port="1433";
		
		try
		{
			Class.forName( driver );
			DriverManager.setLoginTimeout( 30 );
			conn=DriverManager.getConnection( "jdbc:jtds:sqlserver://" + Server + ":" + port + "/" + Database + ";charset=Big5", User, Password );
			if( conn == null )
			{
				throw new SQLException();
			}
			ans = 1;
		}
		catch( java.lang.ClassNotFoundException e ) {
		}
		catch (SQLException e1) {
			ans=3;
		}
		return ans;
	}
	
	private String query( String sql )
	{
		String ansStr = "";
		JSONArray ans = null;		
		
		// If the first pass fails, disconnect() clears conn, so the second pass logs in again with
		// the stored credentials.
		for ( int i=0; i<2; i++ )
		{
			try
			{
				// Because of short-circuiting, login() runs only when conn is null. The inner
				// check logs in again only when the connection exists but is closed, and conn is
				// cleared if that fails.
				if (conn != null || login() == 1)
				{
					// Reconnect when the connection has been closed
					if (!conn.isClosed() || login() == 1)
					{
						Statement st=conn.createStatement();
						st.setQueryTimeout( 30 );
						ResultSet rs=st.executeQuery( sql );
						ans = ResultSetConverter.convert( rs );
						rs.close();
						st.close();
						
						break;
					}
					conn = null;
				}
			}
			catch ( SQLException e )
			{
				e.printStackTrace();
				disconnect();
			} 
			catch (JSONException e) {
				e.printStackTrace();				
				disconnect();
			}
			catch (Exception e) {
				e.printStackTrace();
				disconnect();
			}
		}
			
		// Both failed passes give "", while a query that matches no rows gives "[]".
		if (ans == null)
			ansStr = "";
		else
			ansStr = ans.toString();
    		
		return ansStr;
	}
	
	private int insert( String sql )
	{
		int ans=-1;
		
		for (int i=0; i<2; i++)
		{
	        try
			{
				if (conn != null || login() == 1)
				{
					// Reconnect when the connection has been closed
					if (!conn.isClosed() || login() == 1)
					{
						Statement st=conn.createStatement();
						st.setQueryTimeout( 30 );
						
						// Holds the affected row count, or 0 for statements that return nothing;
						// it stays -1 when both passes fail.
						ans=st.executeUpdate( sql );
						st.close();
						
						break;
					}
					conn = null;
				}
			}
			catch (SQLException e)
			{
				ans=-1;
				e.printStackTrace();
				disconnect();
			}
			catch (Exception e) 
			{
				ans=-1;
				e.printStackTrace();
				disconnect();
			}
		}
			
		return ans;
	}
	
	/**
	 * Does nothing when no connection exists; it is called on service shutdown and after every
	 * failed pass.
	 */
	private void disconnect()
	{
		try
		{
			if(conn!=null)
			{
				conn.close();
				conn=null;
			}
		}
		catch (SQLException e1) {
		}
	}
	
}
