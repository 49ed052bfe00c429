/*
 * Holds one stored monthly summary for a user: day counts for check-in, check-out, health,
 * observation and medicine, plus the user's name, ids and a date string. Unlike the daily record,
 * its shared comparator sorts by the name stored in the row itself. Sorting therefore does no user
 * lookups.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.util.StringUtil;

import java.util.Comparator;

@Table("monthly_report")
public class CheckMonthlyReport extends AbstractEntity {

	private static Comparator<CheckMonthlyReport> comparator = new Comparator<CheckMonthlyReport>() {

		@Override
		public int compare(CheckMonthlyReport student, CheckMonthlyReport student2) {
			// Compares the stored stuName values directly. Neither name is checked for null here,
			// so the outcome for a missing name rests on StringUtil.hanziCompare.
			return StringUtil.hanziCompare(student.stuName, student2.stuName);
		}
	};
	
	/**
	 * Stored alongside stuName but not read by the comparator, which sorts by stuName.
	 */
	@Column
	public String _pinyinName;

	@Column
	public String classId;

	/**
	 * An int here, while the daily record keeps reportId as a String.
	 */
	@Column
	public int reportId;

	@Column
	public String stuName;

	@Column
	public String userId;

	/**
	 * The day counts are plain ints with no range check, so the setters store any value as given.
	 */
	@Column
	public int checkInDays;

	@Column
	public int checkOutDays;

	@Column
	public int healthDays;

	@Column
	public int observeDays;

	@Column
	public int takeMedicineDays;

	@Column
	public String date;

	public CheckMonthlyReport() {
	}

	/**
	 * Leaves classId, reportId and _pinyinName at their defaults (null or 0) until they are set
	 * separately.
	 */
	public CheckMonthlyReport(String stuName, String userId, int checkInDays,
			int checkOutDays, int healthDays, int observeDays,
			int takeMedicineDays, String date) {
		this.stuName = stuName;
		this.userId = userId;
		this.checkInDays = checkInDays;
		this.checkOutDays = checkOutDays;
		this.healthDays = healthDays;
		this.observeDays = observeDays;
		this.takeMedicineDays = takeMedicineDays;
		this.date = date;

	}

	public int getHealthDays() {
		return healthDays;
	}

	public void setHealthDays(int healthDays) {
		this.healthDays = healthDays;
	}

	public int getCheckOutDays() {
		return checkOutDays;
	}

	public void setCheckOutDays(int checkOutDays) {
		this.checkOutDays = checkOutDays;
	}

	public int getObserveDays() {
		return observeDays;
	}

	public void setObserveDays(int observeDays) {
		this.observeDays = observeDays;
	}

	public int getTakeMedicineDays() {
		return takeMedicineDays;
	}

	public void setTakeMedicineDays(int takeMedicineDays) {
		this.takeMedicineDays = takeMedicineDays;
	}

	public String getStuName() {
		return stuName;
	}

	public void setStuName(String stuName) {
		this.stuName = stuName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getCheckInDays() {
		return checkInDays;
	}

	public void setCheckInDays(int checkInDays) {
		this.checkInDays = checkInDays;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String get_pinyinName() {
		return _pinyinName;
	}

	public void set_pinyinName(String _pinyinName) {
		this._pinyinName = _pinyinName;
	}

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	/**
	 * Returns the same shared instance on every call.
	 */
	public static Comparator<CheckMonthlyReport> getComparator() {
		return comparator;
	}
	
	

}
