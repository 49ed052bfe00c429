/*
 * School row whose displayed name prefers the user's memo over the official name, and whose
 * abbreviation falls back to at most the first four characters of that displayed name. The
 * abbreviation also serves as the pinyin sort key. The parent school is loaded from SchoolDao on
 * first request and cached.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.util.ClassMappingUtil;

import java.util.Calendar;

@Table("school")
public class School extends AbstractUserSpecEntity implements IPinyinSort {

    @Column
    public String id;
    
    @Column
    public String name;
    
    @Column
    public String abbrName;

    @Column
    public String tel;

    @Column
    public String parentSchoolId;

    @Column
    public String contact;

    @Column
    public String mobile;

    @Column
    public String addr;

    @Column
    public String master;

    @Column
    public boolean isHq;

    @Column
    public int staffCount;

    @Column
    public String url;

    @Column
    public Calendar createAt;

    @Column
    public String userId;

    @Column
    public String area;

    @Column
    public Float longtitude;

    @Column
    public Float latitude;
    
    //这是用户给学校添加的名称
    @Column
    public String memo;

    @Column
    public String desc;

    @Column
    public boolean isSchoolNameOnTitle = false;
    
    public boolean isHqSchool(){
        // && binds tighter than ||, so the result is true when isHq is set or when parentSchoolId
        // is non-empty; for example, isHq false with parentSchoolId "s1" gives true.
        return this.isHq || this.parentSchoolId != null && this.parentSchoolId.length() > 0;
    }
    
    private School parentSchool;

    public School getParentSchool(){
        // The lookup is cached only once it returns a school; a null result is queried again on
        // the next call. Setting parentSchoolId directly does not refresh a cached parent, whereas
        // setParentSchool updates both.
        if(this.parentSchool == null && this.parentSchoolId != null && this.parentSchoolId.length() > 0){
            this.parentSchool = SchoolDao.getSchoolByID(this.parentSchoolId);
        }
        return this.parentSchool;
    }

    public void setParentSchool(School school){
        // Keeps the id and the cached object in step; school must be non-null.
        this.parentSchoolId = school.id;
        this.parentSchool = school;
    }
    
    public School copy(){
        final School newSchool = new School();
        ClassMappingUtil.copyMatchingFields(this, newSchool);
        return newSchool;
    }
    
    public String getAbbrName(){
        // For example, with no abbrName, no memo and name "ABCDEFG" the result is "ABCD", while
        // name "AB" gives "AB".
        return this.abbrName != null && this.abbrName.length() > 0 ? this.abbrName : getName().substring(0, Math.min(4, getName().length()));
    }
    
    public String getName(){
        // A null or empty memo falls back to the official name.
        return this.memo != null && this.memo.length() > 0 ? this.memo : this.name;
    }

    @Override
    public String getPinyinKey() {
        // Two schools without abbreviations whose displayed names share their first four
        // characters get the same sort key.
        return getAbbrName();
    }
}
