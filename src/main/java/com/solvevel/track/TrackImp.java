/*
 * Runs the track queries against PostgreSQL over one JDBC connection, opened in the constructor
 * from settings.properties. Each public method appends a WHERE and paging clause to one of three
 * base strings, then passes the SQL to one of two private runners. Time bounds are written as
 * epoch milliseconds and text filters go through escape. getTrack(String) returns a streaming
 * TrackIterator and getTrackCount(String) returns the single count value. Autocommit is off, so a
 * failed query is rolled back before it is rethrown; closeConn ends the shared connection.
 */
package com.solvevel.track;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

public class TrackImp implements ITrack{
	
	/**
	 * Shared by every query and opened once, because getConn returns early when it is already set.
	 */
	private Connection conn;
	/**
	 * Older table, read only by getTestTrackByDate.
	 */
	private String searchOldSql="select pb_byte from track.track_point";
	/**
	 * Base for every iterator query; each row's pb_byte column holds a serialized UserTrack.Track
	 * that TrackIterator parses.
	 */
	private String searchSql="select pb_byte from public.track_line";
	/**
	 * Aliased as count so that getTrackCount(String) can read the column by name.
	 */
	private String countSql="select count(1) as count from public.track_line";
	
	public TrackImp(){
		// A failed connection surfaces here as a RuntimeException, so no instance is built without
		// a connection.
		this.getConn();
	}
	
	private void getConn(){
		if(null!=conn)return;
		Properties pro = new Properties();
		InputStream stream = TrackImp.class.getClassLoader().getResourceAsStream(
						"settings.properties");
		// try-with-resources closes the stream after loading. An IOException is only printed, and
		// any keys that were not loaded then reach getConnection as null.
		try (stream) {
			pro.load(stream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try  {
			  // Loads the PostgreSQL JDBC driver; ClassNotFoundException means the driver is not
			  // on the classpath.
			  Class.forName("org.postgresql.Driver"); 
			  conn = DriverManager.getConnection(pro.getProperty("POSTGRESQL_URI"),
						pro.getProperty("POSTGRESQL_USER"),
						pro.getProperty("POSTGRESQL_PASSWORD"));
			  // With autocommit off, the PostgreSQL driver honours setFetchSize and streams rows
			  // through a cursor instead of loading the whole result. It also means a failed
			  // statement aborts the transaction, which is why both runners call rollback.
			  conn.setAutoCommit(false);
		}catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void closeConn() throws SQLException{
		if(null!=conn){
			conn.close();
		}
	}
	
	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String escape(String value){
		return value==null?null:value.replace("'", "''");
	}
	
	/**
	 * Leaves the statement open because the returned TrackIterator owns it and closes both
	 * statement and result set once iteration ends. Query errors close the statement, roll back
	 * the transaction they aborted, and are rethrown unchecked.
	 */
	private TrackIterator getTrack(String sql){
		System.out.println("sql:"+sql);
		ResultSet rs=null;
		Statement st=null;
		try {
			st = conn.createStatement();
			// Rows come from the server 500 at a time as the iterator advances.
			st.setFetchSize(500);
			rs = st.executeQuery(sql);
		} catch (SQLException e) {
			try {
				if (null != st) {
					st.close();
				}
				// Clears the aborted transaction so that later queries on the shared connection
				// can run.
				conn.rollback();
			} catch (SQLException e2) {
				e.addSuppressed(e2);
			}
			throw new RuntimeException(e);
		}
		return new TrackIterator(rs,st);
	}
	
	/**
	 * A failing query rolls back the transaction it aborted and is rethrown unchecked. A count
	 * query yields a single row, so the loop ends holding that value.
	 */
	private long getTrackCount(String sql){
		System.out.println("sql:"+sql);
		Statement st=null;
		ResultSet rs=null;
		// Stays 0 if the query returns no row.
		long count=0l;
		try {
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()){
				count = rs.getLong("count");
			}
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e2) {
				e.addSuppressed(e2);
			}
			throw new RuntimeException(e);
		}finally{
			if (null != rs) {
                try {
                	rs.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (null != st) {
                try {
                	st.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
		}
		return count;
	}
	
	
	@Override
	public TrackIterator getTrackByDay(Date date) {
		// The window is [date, date + 86400000 ms), 24 hours from the exact instant given rather
		// than from midnight. For example, a date of 1000 ms selects start_time 1000 through
		// 86400999.
		return getTrack(searchSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l));
	}

	@Override
	public TrackIterator getTrackByDay(Date date, String key) {
		// escape doubles quotes inside the literal, so a key of O'Neil is sent as 'O''Neil'.
		return getTrack(searchSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l)
				+" and key='"+escape(key)+"'");
	}

	@Override
	public TrackIterator getTrackByDay(Date date, String key, int version) {
		// version is appended unquoted as an integer literal.
		return getTrack(searchSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l)
				+" and key='"+escape(key)+"' and version="+version);
	}

	@Override
	public TrackIterator getTrackByDay(Date date, String key, String uuid) {
		return getTrack(searchSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l)
				+" and key='"+escape(key)+"' and uuid='"+escape(uuid)+"'");
	}

	@Override
	public TrackIterator getTrackByDay(Date date, String key, int version,
			String uuid) {
		return getTrack(searchSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l)
				+" and key='"+escape(key)+"' and version="+version
				+ " and uuid='"+escape(uuid)+"'");
	}

	@Override
	public TrackIterator getTrack(int offset, int limit) {
		// Ordering by start_time gives the pages a fixed order; offset 20 with limit 10 returns
		// the 21st through 30th rows.
		return getTrack(searchSql+" order by start_time"+
						" offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrack(String key, int offset, int limit) {
		return getTrack(searchSql+" where key='"+escape(key)+"'"+
				" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrack(String key, int version, int offset, int limit) {
		return getTrack(searchSql+" where key='"+escape(key)+"' and version="+version+
				" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrack(String key, String uuid, int offset, int limit) {
		return getTrack(searchSql+" where key='"+escape(key)+"' and uuid='"+escape(uuid)+"'"+
				" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrack(String key, int version, String uuid,
			int offset, int limit) {
		return getTrack(searchSql+" where key='"+escape(key)+"' and version="+version+
				" and uuid='"+escape(uuid)+"'"+
				" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrackByDate(Date start, Date stop, int offset,
			int limit) {
		// start is inclusive and stop exclusive, both compared as epoch milliseconds.
		return getTrack(searchSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()
				+" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrackByDate(Date start, Date stop, String key,
			int offset, int limit) {
		return getTrack(searchSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()+" and key='"+escape(key)+"'"
				+" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrackByDate(Date start, Date stop, String key,
			int version, int offset, int limit) {
		return getTrack(searchSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()+" and key='"+escape(key)+"'"
				+" and version="+version
				+" order by start_time offset "+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrackByDate(Date start, Date stop, String key,
			String uuid, int offset, int limit) {
		return getTrack(searchSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()+" and key='"+escape(key)+"'"
				+" and uuid='"+escape(uuid)+"' order by start_time offset "
				+offset+" limit "+limit);
	}

	@Override
	public TrackIterator getTrackByDate(Date start, Date stop, String key,
			int version, String uuid, int offset, int limit) {
		return getTrack(searchSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()+" and key='"+escape(key)+"'"
				+" and version="+version 
				+" and uuid='"+escape(uuid)+"' order by start_time offset "
				+offset+" limit "+limit);
	}

	@Override
	public long getTrackCount(String key, int version, String uuid) {
		// Filters apply only in the four combinations below, tested in order, and version counts
		// as set only when it is above zero. Key alone, uuid alone, version alone or none of them
		// counts the whole table. For example, key "a", version 0 and uuid "u" fail the first two
		// tests and take the key-and-uuid branch.
		String sql=countSql;
		if(null!=key&&version>0&&null!=uuid){
			sql=sql+" where key='"+escape(key)+"' and version="+version+
					" and uuid='"+escape(uuid)+"'";
		}else if(null!=key&&version>0){
			sql=sql+" where key='"+escape(key)+"' and version="+version;
		}else if(null!=key&&null!=uuid){
			sql=sql+" where key='"+escape(key)+"' and uuid='"+escape(uuid)+"'";
		}else if(null!=uuid&&version>0){
			sql=sql+" where uuid='"+escape(uuid)+"' and version="+version;
		}
		return getTrackCount(sql);
	}

	@Override
	public long getTrackCountByDay(Date date, String key, int version,
			String uuid) {
		// Adds the same filter combinations as getTrackCount after the 24-hour window that starts
		// at date.
		String sql=countSql+" where start_time>="+date.getTime()
				+" and start_time<"+(date.getTime()+86400000l);
		if(null!=key&&version>0&&null!=uuid){
			sql=sql+" and key='"+escape(key)+"' and version="+version+
					" and uuid='"+escape(uuid)+"'";
		}else if(null!=key&&version>0){
			sql=sql+" and key='"+escape(key)+"' and version="+version;
		}else if(null!=key&&null!=uuid){
			sql=sql+" and key='"+escape(key)+"' and uuid='"+escape(uuid)+"'";
		}else if(null!=uuid&&version>0){
			sql=sql+" and uuid='"+escape(uuid)+"' and version="+version;
		}
		return getTrackCount(sql);
	}

	@Override
	public long getTrackCountByDate(Date start, Date stop, String key,
			int version, String uuid) {
		// Adds the same filter combinations inside [start, stop).
		String sql=countSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime();
		if(null!=key&&version>0&&null!=uuid){
			sql=sql+" and key='"+escape(key)+"' and version="+version+
					" and uuid='"+escape(uuid)+"'";
		}else if(null!=key&&version>0){
			sql=sql+" and key='"+escape(key)+"' and version="+version;
		}else if(null!=key&&null!=uuid){
			sql=sql+" and key='"+escape(key)+"' and uuid='"+escape(uuid)+"'";
		}else if(null!=uuid&&version>0){
			sql=sql+" and uuid='"+escape(uuid)+"' and version="+version;
		}
		return getTrackCount(sql);
	}

	@Override
	public TrackIterator getTestTrackByDate(Date start, Date stop, String key,
			int version, String uuid, int offset, int limit) {
		// Same query as the full getTrackByDate overload, but it reads the older table in
		// searchOldSql.
		return getTrack(searchOldSql+" where start_time>="+start.getTime()
				+" and start_time<"+stop.getTime()+" and key='"+escape(key)+"'"
				+" and version="+version 
				+" and uuid='"+escape(uuid)+"' order by start_time offset "
				+offset+" limit "+limit);
	}
	
	
	
	
}
