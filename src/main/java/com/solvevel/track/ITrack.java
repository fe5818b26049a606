/*
 * Declares read access to stored tracks in three query families: whole-day windows, offset/limit
 * pages over everything, and pages inside a start/stop window. Each family has one count method
 * and several iterator overloads that narrow the rows by key, version and uuid. Implementations
 * hold a connection that callers release with closeConn once done.
 */
package com.solvevel.track;

import java.sql.SQLException;
import java.util.Date;

public interface ITrack {
	
	public long getTrackCountByDay(Date date,String key,int version,String uuid);
	public TrackIterator getTrackByDay(Date date);
	public TrackIterator getTrackByDay(Date date,String key);
	public TrackIterator getTrackByDay(Date date,String key,int version);
	public TrackIterator getTrackByDay(Date date,String key,String uuid);
	public TrackIterator getTrackByDay(Date date,String key,int version,String uuid);
	
	public long getTrackCount(String key,int version,String uuid);
	/**
	 * offset is the number of rows skipped and limit caps the rows returned, both applied after
	 * ordering by start time.
	 */
	public TrackIterator getTrack(int offset,int limit);
	public TrackIterator getTrack(String key,int offset,int limit);
	public TrackIterator getTrack(String key,int version,int offset,int limit);
	public TrackIterator getTrack(String key,String uuid,int offset,int limit);
	public TrackIterator getTrack(String key,int version,String uuid,int offset,int limit);
	
	public long getTrackCountByDate(Date start,Date stop,String key,int version,String uuid);
	public TrackIterator getTrackByDate(Date start,Date stop,int offset,int limit);
	public TrackIterator getTrackByDate(Date start,Date stop,String key,int offset,int limit);
	public TrackIterator getTrackByDate(Date start,Date stop,String key,int version,int offset,int limit);
	public TrackIterator getTrackByDate(Date start,Date stop,String key,String uuid,int offset,int limit);
	public TrackIterator getTrackByDate(Date start,Date stop,String key,int version,String uuid,int offset,int limit);
	
	public TrackIterator getTestTrackByDate(Date start,Date stop,String key,int version,String uuid,int offset,int limit);
	public void closeConn() throws SQLException;
	 
}
