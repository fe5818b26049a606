/*
 * Tests TrackImp's queries against a live PostgreSQL database and checks which rows each query
 * returns. One JDBC connection is opened per class from settings.properties and shared by the
 * static store helpers that write fixture rows. Each test gets a new TrackImp, which tearDown
 * closes. setUp empties both tables before every test, so each row is told apart only by its
 * start_time. Helpers read start_times back from the TrackIterator that each query returns.
 */
package com.solvevel.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvevel.track.bean.UserTrack;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each ITrack job through TrackImp on the database that settings.properties names. Every test
 * empties both tables and stores its own rows, identified by their start_time.
 */
public class TrackImpTest {
	
	private static final String LINE="public.track_line";
	private static final String POINT="track.track_point";
	/**
	 * Milliseconds in one day: 24*60*60*1000 = 86400000, with the l suffix making the literal a
	 * long.
	 */
	private static final long DAY=86400000l;
	private static Connection db;
	private TrackImp track;
	
	/**
	 * Lets one loop apply the same filter expectations to three count methods whose leading
	 * arguments differ.
	 */
	private interface Count{
		long of(String key,int version,String uuid);
	}
	
	@BeforeClass
	public static void connect() throws Exception{
		Properties pro = new Properties();
		// settings.properties must be on the test classpath; otherwise class setup fails and no
		// test runs.
		pro.load(TrackImpTest.class.getClassLoader().getResourceAsStream("settings.properties"));
		db = DriverManager.getConnection(pro.getProperty("POSTGRESQL_URI"),
				pro.getProperty("POSTGRESQL_USER"),pro.getProperty("POSTGRESQL_PASSWORD"));
	}
	
	@AfterClass
	public static void disconnect() throws SQLException{
		db.close();
	}
	
	@Before
	public void setUp() throws SQLException{
		// Because both tables are emptied first, every expected list contains only rows the test
		// stored itself.
		try(Statement st = db.createStatement()){
			st.executeUpdate("delete from "+LINE);
			st.executeUpdate("delete from "+POINT);
		}
		// A fresh TrackImp per test means closing it early in one test cannot affect the others.
		track = new TrackImp();
	}
	
	@After
	public void tearDown() throws SQLException{
		track.closeConn();
	}
	
	private static void store(String table,String key,int version,String uuid,long startTime)
			throws SQLException{
		// The protobuf payload copies the column values, so a decoded track reports the same
		// start_time as its row.
		store(table,key,version,uuid,startTime,UserTrack.Track.newBuilder().setKey(key)
				.setVersion(version).setUuid(uuid).setStartTime(startTime).build().toByteArray());
	}
	
	private static void store(String table,String key,int version,String uuid,long startTime,
			byte[] pb) throws SQLException{
		// Only the table name is concatenated, and callers pass only the LINE and POINT constants;
		// all values are bound as parameters.
		try(PreparedStatement st = db.prepareStatement("insert into "+table
				+"(key,version,uuid,start_time,pb_byte) values (?,?,?,?,?)")){
			st.setString(1,key);
			st.setInt(2,version);
			st.setString(3,uuid);
			st.setLong(4,startTime);
			st.setBytes(5,pb);
			st.executeUpdate();
		}
	}
	
	/**
	 * Every row gets the same key, version and uuid, so only start_time distinguishes them; tests
	 * pass the times out of order.
	 */
	private static void store(long... startTimes) throws SQLException{
		for(long startTime:startTimes){
			store(LINE,"k",1,"u",startTime);
		}
	}
	
	// start_time of each track, in the order the iterator yields them
	private static List<Long> times(TrackIterator it){
		List<Long> times = new ArrayList<Long>();
		for(UserTrack.Track t:it){
			times.add(t.getStartTime());
		}
		return times;
	}
	
	/**
	 * Used where a test does not assert row order, so the comparison holds whatever order the
	 * query yields.
	 */
	private static List<Long> sorted(TrackIterator it){
		List<Long> times = times(it);
		Collections.sort(times);
		return times;
	}
	
	@Test
	public void dayIncludesItsStartAndExcludesItsEnd() throws SQLException{
		// Rows sit just before, at, just inside and at the end of the day starting at epoch 0;
		// only 0 and DAY-1 fall in [0, DAY).
		store(-1,0,DAY-1,DAY);
		assertEquals(List.of(0l,DAY-1),sorted(track.getTrackByDay(new Date(0))));
		assertEquals(2,track.getTrackCountByDay(new Date(0),null,0,null));
	}
	
	@Test
	public void pagingFollowsStartTimeOrder() throws SQLException{
		store(30,10,40,20);
		// a failed query must leave the connection usable
		assertThrows(RuntimeException.class,()->track.getTrack(-1,2));
		// The expected result reads the first argument as an offset and the second as a limit:
		// ordered 10,20,30,40, skip one, take two, giving 20,30.
		assertEquals(List.of(20l,30l),times(track.getTrack(1,2)));
		assertEquals(4,track.getTrackCount(null,0,null));
	}
	
	@Test
	public void rangeIncludesStartExcludesStopAndPages() throws SQLException{
		store(199,99,150,200,100);
		// [100,200) holds 100,150,199, with 99 and 200 excluded; offset 1 drops 100. The count
		// ignores paging and so stays 3.
		assertEquals(List.of(150l,199l),times(track.getTrackByDate(new Date(100),new Date(200),1,5)));
		assertEquals(3,track.getTrackCountByDate(new Date(100),new Date(200),null,0,null));
	}
	
	@Test
	public void testTracksComeFromTheOldTableOnly() throws SQLException{
		store(POINT,"k",1,"u",20);
		store(POINT,"k",1,"u",10);
		store(POINT,"k",2,"u",15);
		store(LINE,"k",1,"u",12);
		// Only the POINT rows with key k, version 1 and uuid u match, returned in start_time
		// order; the version-2 row and the LINE row at 12 are left out.
		assertEquals(List.of(10l,20l),
				times(track.getTestTrackByDate(new Date(0),new Date(100),"k",1,"u",0,10)));
	}
	
	@Test
	public void queryAfterCloseConnFails() throws SQLException{
		track.closeConn();
		assertThrows(RuntimeException.class,()->track.getTrack(0,10));
	}
	
	@Test
	public void eachOverloadFiltersByWhatItNames() throws SQLException{
		store(LINE,"k1",1,"u1",1);
		store(LINE,"k1",2,"u2",2);
		store(LINE,"k1",1,"u2",3);
		store(LINE,"k2",1,"u2",4);
		Date day=new Date(0),stop=new Date(DAY);
		assertEquals(List.of(1l,2l,3l),sorted(track.getTrackByDay(day,"k1")));
		assertEquals(List.of(1l,3l),sorted(track.getTrackByDay(day,"k1",1)));
		assertEquals(List.of(2l,3l),sorted(track.getTrackByDay(day,"k1","u2")));
		assertEquals(List.of(3l),sorted(track.getTrackByDay(day,"k1",1,"u2")));
		assertEquals(List.of(1l,2l,3l),times(track.getTrack("k1",0,10)));
		assertEquals(List.of(1l,3l),times(track.getTrack("k1",1,0,10)));
		assertEquals(List.of(2l,3l),times(track.getTrack("k1","u2",0,10)));
		assertEquals(List.of(3l),times(track.getTrack("k1",1,"u2",0,10)));
		assertEquals(List.of(1l,2l,3l),times(track.getTrackByDate(day,stop,"k1",0,10)));
		assertEquals(List.of(1l,3l),times(track.getTrackByDate(day,stop,"k1",1,0,10)));
		assertEquals(List.of(2l,3l),times(track.getTrackByDate(day,stop,"k1","u2",0,10)));
		assertEquals(List.of(3l),times(track.getTrackByDate(day,stop,"k1",1,"u2",0,10)));
	}
	
	@Test
	public void countsFilterOnlyWhenTwoOrMoreFiltersAreGiven() throws SQLException{
		store(LINE,"k1",1,"u1",1);
		store(LINE,"k1",1,"u2",2);
		store(LINE,"k1",2,"u1",3);
		store(LINE,"k1",3,"u1",4);
		store(LINE,"k2",1,"u1",5);
		store(LINE,"k2",1,"u1",6);
		store(LINE,"k2",1,"u1",7);
		Date day=new Date(0),stop=new Date(DAY);
		List<Count> counts = List.of(track::getTrackCount,
				(key,version,uuid)->track.getTrackCountByDay(day,key,version,uuid),
				(key,version,uuid)->track.getTrackCountByDate(day,stop,key,version,uuid));
		for(Count count:counts){
			// With all three filters one row matches. With exactly two, the third is
			// unconstrained: k1 and version 1 give 2; k1 and u1 give 3; version 1 and u1 give 4.
			// With one or none, all seven rows count, and 0 or null marks an absent filter.
			assertEquals(1,count.of("k1",1,"u1"));
			assertEquals(2,count.of("k1",1,null));
			assertEquals(3,count.of("k1",0,"u1"));
			assertEquals(4,count.of(null,1,"u1"));
			assertEquals(7,count.of("k1",0,null));
			assertEquals(7,count.of(null,1,null));
			assertEquals(7,count.of(null,0,"u1"));
			assertEquals(7,count.of(null,0,null));
		}
	}
	
	@Test
	public void keyWithSingleQuoteMatchesAsText() throws SQLException{
		// The row keyed its checks that the quote is matched literally rather than loosened.
		store(LINE,"it's",1,"u",5);
		store(LINE,"its",1,"u",6);
		assertEquals(List.of(5l),times(track.getTrack("it's",0,10)));
		assertEquals(1,track.getTrackCount("it's",1,"u"));
	}
	
	@Test
	public void iteratorIsSinglePassAndNextWorksAlone() throws SQLException{
		store(1,2,3);
		TrackIterator it = track.getTrack(0,10);
		// next() is called without hasNext() and must still yield the first row; the loop then
		// resumes at 2, and a second pass finds nothing.
		assertEquals(1,it.next().getStartTime());
		assertEquals(List.of(2l,3l),times(it));
		assertEquals(List.of(),times(it));
		// a row that does not decode fails the iteration instead of being skipped
		store(LINE,"k",1,"u",0,new byte[]{0x0a,0x05});
		assertThrows(RuntimeException.class,()->times(track.getTrack(0,10)));
	}
	
}
