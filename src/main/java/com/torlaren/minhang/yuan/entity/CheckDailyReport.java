/*
 * Holds one stored daily check record for a user. It keeps class, report and user ids, a date
 * string, three Calendar times for check-in, check-out and health check, a status and a health
 * description. The shared comparator orders records by the full name of the user each one points
 * to. It looks each user up through UserDao on every comparison and puts records whose user cannot
 * be found first.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.util.StringUtil;

import java.util.Calendar;
import java.util.Comparator;

@Table("daily_report")
public class CheckDailyReport extends AbstractEntity {

	/**
	 * Shared by every caller through getComparator. It has no fields of its own, so one instance
	 * serves every sort.
	 */
	private static Comparator<CheckDailyReport> comparator = new Comparator<CheckDailyReport>() {

		@Override
		public int compare(CheckDailyReport student, CheckDailyReport student2) {
			// Records are ordered by the user they reference, not by any stored field. Each
			// comparison does two lookups by id, so a sort repeats lookups of the same user many
			// times.
			User user1 = UserDao.getUserByID(student.userId);
			User user2 = UserDao.getUserByID(student2.userId);
			if (user1 == null || user2 == null) {
				// A missing user sorts before a found one, and two missing users compare equal.
				// With only user1 missing the result is -1; with only user2 missing it is 1.
				return user1 == null ? (user2 == null ? 0 : -1) : 1;
			}
			return StringUtil
					.hanziCompare(user1.getFullName(), user2.getFullName());
		}
	};

	@Column
	public String classId;

	@Column
	public String date;

	@Column
	public String reportId;

	@Column
	public String userId;

	@Column
	public Calendar checkInDate;

	@Column
	public Calendar checkOutDate;

	@Column
	public Calendar checkHealthDate;

	@Column
	public String status;

	@Column
	public String healthDesc;

	public CheckDailyReport() {
	}

	/**
	 * Sets only the user and the check values. classId, date and reportId stay null until they are
	 * set separately.
	 */
	public CheckDailyReport(String userId, Calendar checkInDate,
			Calendar checkOutDate, Calendar checkHealthDate, String status,
			String healthDesc) {
		this.userId = userId;
		this.checkInDate = checkInDate;
		this.checkOutDate = checkOutDate;
		this.checkHealthDate = checkHealthDate;
		this.status = status;
		this.healthDesc = healthDesc;

	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Calendar getCheckInDate() {
		return checkInDate;
	}

	public void setCheckInDate(Calendar checkInDate) {
		this.checkInDate = checkInDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public Calendar getCheckOutDate() {
		return checkOutDate;
	}

	public void setCheckOutDate(Calendar checkOutDate) {
		this.checkOutDate = checkOutDate;
	}

	public Calendar getCheckHealthDate() {
		return checkHealthDate;
	}

	public void setCheckHealthDate(Calendar checkHealthDate) {
		this.checkHealthDate = checkHealthDate;
	}

	public String getHealthDesc() {
		return healthDesc;
	}

	public void setHealthDesc(String healthDesc) {
		this.healthDesc = healthDesc;
	}

	/**
	 * Returns the same shared instance on every call.
	 */
	public static Comparator<CheckDailyReport> getComparator() {
		return comparator;
	}
	
	

}
