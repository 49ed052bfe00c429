/*
 * Describes a keyword with its category code and supplies view resources and an ordering per
 * category. Both resource lookups send every holiday code (KEYWORD_CAT_HOLIDAY and 100 to 105) to
 * one shared choice and fall back to a default for codes they do not list. compareTo looks only at
 * category groups, so sorting a mixed list groups keywords without ordering them inside a group.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.R;

public class Keyword extends AbstractEntity implements Comparable<Keyword> {

    public static final int KEYWORD_CAT_DATE = 0;
    public static final int KEYWORD_CAT_HOLIDAY = 1;
    public static final int KEYWORD_CAT_MEDIA = 2;
    public static final int KEYWORD_CAT_USER = 3;
    public static final int KEYWORD_CAT_TYPE = 4;
    public static final int KEYWORD_CAT_CHILDDAY = 100;
    public static final int KEYWORD_CAT_CHRISTMAS = 101;
    public static final int KEYWORD_CAT_NEWYEAR = 102;
    public static final int KEYWORD_CAT_TEACHERDAY = 103;
    public static final int KEYWORD_CAT_MOTHERDAY = 104;
    public static final int KEYWORD_CAT_FATHERDAY = 105;

    public String id;
    public String keyword;
    public String indexedKeyword;
    public String icon;
    public int entry;
    public int cat;
    public int noteType;

    /**
     * Returns a string resource id; codes outside the listed constants keep keyword_cat_keyword.
     */
    public static int getKeywordCategroyByCat(int cat) {
        int resid = R.string.keyword_cat_keyword;
        switch (cat) {
            case KEYWORD_CAT_TYPE:
                resid = R.string.keyword_cat_type;
                break;
            case KEYWORD_CAT_DATE:
                resid = R.string.keyword_cat_date;
                break;
            case KEYWORD_CAT_HOLIDAY:
            case KEYWORD_CAT_CHILDDAY:
            case KEYWORD_CAT_CHRISTMAS:
            case KEYWORD_CAT_NEWYEAR:
            case KEYWORD_CAT_TEACHERDAY:
            case KEYWORD_CAT_MOTHERDAY:
            case KEYWORD_CAT_FATHERDAY:
                resid = R.string.keyword_cat_holiday;
                break;
            case KEYWORD_CAT_MEDIA:
                resid = R.string.keyword_cat_media;
                break;
            case KEYWORD_CAT_USER:
                resid = R.string.keyword_cat_user;
                break;
        }

        return resid;
    }

    /**
     * Returns a drawable id, except TYPE and MEDIA, which get the clear color id; unlisted codes
     * keep keyword_item_selector.
     */
    public static int getBackGroundCategroyByCat(int cat) {
        int resid = R.drawable.keyword_item_selector;
        switch (cat) {
            case KEYWORD_CAT_TYPE:
            case KEYWORD_CAT_MEDIA:
                resid = R.color.clear;
                break;
            case KEYWORD_CAT_DATE:
                resid = R.drawable.keyword_calender_selector;
                break;
            case KEYWORD_CAT_HOLIDAY:
            case KEYWORD_CAT_CHILDDAY:
            case KEYWORD_CAT_CHRISTMAS:
            case KEYWORD_CAT_NEWYEAR:
            case KEYWORD_CAT_TEACHERDAY:
            case KEYWORD_CAT_MOTHERDAY:
            case KEYWORD_CAT_FATHERDAY:
                resid = R.drawable.keyword_holiday_selector;
                break;
            case KEYWORD_CAT_USER:
                resid = R.drawable.keyword_background;
        }
        return resid;
    }

    /**
     * Ranks USER first, then every other code, then MEDIA, then TYPE last; codes within one rank
     * compare as 0. Trace: USER against any other code gives -1, TYPE gives 1, MEDIA gives -1
     * against TYPE and 1 against the rest, and a DATE keyword gives -1 against MEDIA or TYPE and 1
     * against USER. Sorting [TYPE, DATE, USER, MEDIA] therefore yields [USER, DATE, MEDIA, TYPE].
     */
    @Override
    public int compareTo(Keyword another) {
        int result = 0;
        if (this.cat == KEYWORD_CAT_USER) {
            if (this.cat != another.cat) {
                result = -1;
            }
        } else if(this.cat == KEYWORD_CAT_TYPE) {
            if (this.cat != another.cat) {
                result = 1;
            }
        } else if (this.cat == KEYWORD_CAT_MEDIA) {
            if (another.cat == KEYWORD_CAT_TYPE) {
                result =  -1;
            } else if (this.cat != another.cat) {
                result = 1;
            }
        } else if (another.cat == KEYWORD_CAT_MEDIA || another.cat == KEYWORD_CAT_TYPE) {
            result = -1;
        } else if (another.cat == KEYWORD_CAT_USER) {
            result = 1;
        }

        return result;
    }


}
