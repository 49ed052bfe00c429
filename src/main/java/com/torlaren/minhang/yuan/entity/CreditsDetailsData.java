/*
 * Holds one line of points history, built from strings. It carries no table or column marks.
 */
package com.torlaren.minhang.yuan.entity;

public class CreditsDetailsData extends AbstractEntity{

	public String year;
	public String point;
	public String monthAndDay;
	public String pointsName;
	public int totalCount;
	public int dadPoint;
	public int momPoint;
	
	public CreditsDetailsData(){};
	
	/**
	 * totalCount goes through Integer.parseInt, so "12" gives 12 and a null or non-numeric string
	 * throws NumberFormatException. point stays a String, and dadPoint and momPoint start at 0
	 * until set.
	 */
	public CreditsDetailsData(String year,String monthAndDay,String point,
		String pointsName,String totalCount)
	{
		this.year = year;
		this.monthAndDay = monthAndDay;
		this.point = point;
		this.pointsName = pointsName;
		this.totalCount = Integer.parseInt(totalCount);
	}

	public int getDadPoint() {
		return dadPoint;
	}

	public void setDadPoint(int dadPoint) {
		this.dadPoint = dadPoint;
	}

	public int getMomPoint() {
		return momPoint;
	}

	public void setMomPoint(int momPoint) {
		this.momPoint = momPoint;
	}
	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getPointsName() {
		return pointsName;
	}

	public void setPointsName(String pointsName) {
		this.pointsName = pointsName;
	}

	public String getMonthAndDay() {
		return monthAndDay;
	}

	public void setMonthAndDay(String monthAndDay) {
		this.monthAndDay = monthAndDay;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}
}
