/*
 * Streams tracks from an open result set by parsing each row's pb_byte into a UserTrack.Track.
 * When the rows run out, it closes the result set and statement itself. hasNext moves the cursor
 * and caches the parsed row, which next then returns; if nothing is cached, next fetches a row on
 * its own.
 */
package com.solvevel.track;

import com.solvevel.track.bean.UserTrack;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TrackIterator implements Iterator<UserTrack.Track>,
		Iterable<UserTrack.Track> {
	private ResultSet rs;
	private Statement st;
	private UserTrack.Track current;

	public TrackIterator(ResultSet rs,Statement st) {
		this.rs = rs;
		this.st = st;
	}

	/**
	 * Each call advances the cursor, so two calls without a next in between skip a row. Returning
	 * false closes both resources, and later calls see the closed set and return false.
	 */
	public boolean hasNext() {
		boolean hasNext = false;
		try {
			hasNext = !rs.isClosed() && rs.next();
			if (hasNext) {
				current = UserTrack.Track.parseFrom(rs.getBytes("pb_byte"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (!hasNext) {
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
		}
		return hasNext;
	}

	public UserTrack.Track next() {
		try {
			if (null == current) {
				if (!rs.isClosed() && rs.next()) {
					current = UserTrack.Track.parseFrom(rs.getBytes("pb_byte"));
				} else {
					throw new NoSuchElementException();
				}
			}
			return current;
		} catch (NoSuchElementException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Clearing the cache here makes sure each cached row is returned only once.
			current = null;
		}
	}

	public void remove() {
		throw new RuntimeException("Not support this method");
	}

	public Iterator<UserTrack.Track> iterator() {
		// Returns itself, so a for-each loop consumes it and it can be walked only once.
		return this;
	}

}
