/*
 * Holds one game's details, such as teams, scores, timing, series position and event status, as
 * mutable fields written through setters and read through getters. No setter validates or
 * cross-checks its input, so callers must keep related fields consistent themselves. The class
 * implements Serializable, so whole instances can be written and read back with Java object
 * serialization.
 */
package com.renravel.sports;

import java.io.Serializable;

public class Game implements Serializable {
	/**
	 * Java serialization compares this value when reading an object back and throws
	 * InvalidClassException on a mismatch.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every String field is null until its setter runs. The textual score is stored apart from
	 * homeScore and awayScore and is not derived from them.
	 */
	private String score, opposingTeamAbbrev, quarter, timeRemaining , startTime, opposingTeamKey, seriesStatus, hashValue, startDay, id, startUTC;
	private String homeTeamAbbrev, homeTeamKey;
	/**
	 * Both flags default to false, so an unset game reads as an away loss.
	 */
	private boolean home, win;
	private EventStatus status;
	/**
	 * Any value is accepted, but serializing the Game throws NotSerializableException if this
	 * object is not itself Serializable.
	 */
	private Object data;
	private int opposingTeamRank;
	/**
	 * These default to 0, so an unset score cannot be told apart from a real zero.
	 */
	private int homeScore, awayScore, seriesGameNumber;
	
		
	public String getStartDay() {
		return startDay;
	}

	public void setStartDay(String startDay) {
		this.startDay = startDay;
	}

	/**
	 * Java serializes enum constants by name, so renaming a constant stops previously serialized
	 * games from being read back.
	 */
	public static enum EventStatus {
		MID_EVENT,
		POST_EVENT,
		PRE_EVENT,
		POSTPONED,
		CANCELLED,
		WEATHER_DELAY, 
	};

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}

	public String getOpposingTeamAbbrev() {
		return opposingTeamAbbrev;
	}

	public void setOpposingTeamAbbrev(String opposingTeamAbbrev) {
		this.opposingTeamAbbrev = opposingTeamAbbrev;
	}

	public void setHome(boolean home) {
		this.home = home;
	}

	public boolean isHome() {
		return home;
	}

	public void setQuarter(String quarter) {
		this.quarter = quarter;
	}

	public String getQuarter() {
		return quarter;
	}

	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public String getTimeRemaining() {
		return timeRemaining;
	}

	public void setOpposingTeamRank(int opposingTeamRank) {
		this.opposingTeamRank = opposingTeamRank;
	}

	public int getOpposingTeamRank() {
		return opposingTeamRank;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setWin(boolean win) {
		this.win = win;
	}

	public boolean isWin() {
		return win;
	}

	public void setOpposingTeamKey(String opposingTeamKey) {
		this.opposingTeamKey = opposingTeamKey;
	}

	public String getOpposingTeamKey() {
		return opposingTeamKey;
	}

	public void setHomeScore(int homeScore) {
		this.homeScore = homeScore;
	}

	public void setAwayScore(int awayScore) {
		this.awayScore = awayScore;
	}

	public int getHomeScore() {
		return homeScore;
	}

	public int getAwayScore() {
		return awayScore;
	}


	public void setSeriesStatus(String seriesStatus) {
		this.seriesStatus = seriesStatus;
	}

	public String getSeriesStatus() {
		return seriesStatus;
	}


	public void setSeriesGameNumber(int seriesGameNumber) {
		this.seriesGameNumber = seriesGameNumber;
	}

	public int getSeriesGameNumber() {
		return seriesGameNumber;
	}

	public String getHashValue() {
		return hashValue;
	}

	public void setHashValue(String hashValue) {
		this.hashValue = hashValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHomeTeamAbbrev() {
		return homeTeamAbbrev;
	}

	public void setHomeTeamAbbrev(String homeTeamAbbrev) {
		this.homeTeamAbbrev = homeTeamAbbrev;
	}

	public String getHomeTeamKey() {
		return homeTeamKey;
	}

	public void setHomeTeamKey(String homeTeamKey) {
		this.homeTeamKey = homeTeamKey;
	}

	public String getStartUTC() {
		return startUTC;
	}

	public void setStartUTC(String startUTC) {
		this.startUTC = startUTC;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

}
