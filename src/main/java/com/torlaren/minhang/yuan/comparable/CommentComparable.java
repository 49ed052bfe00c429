/*
 * Orders Comment objects by their createAt calendar so that newer comments come first, comparing
 * times only to whole seconds.
 */
package com.torlaren.minhang.yuan.comparable;

import com.torlaren.minhang.yuan.entity.Comment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class CommentComparable implements Comparator<Comment> {

    @Override
    public int compare(Comment object0, Comment object1) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long dt1 = 0;
        long dt2 = 0;
        Calendar oldAt = object0.createAt;
        Calendar newAt = object1.createAt;

        Date dateOld = oldAt.getTime();
        Date dateNew = newAt.getTime();
        // Formatting to seconds and parsing back drops milliseconds: 10:00:00.900 and 10:00:00.100
        // both become 10:00:00.000 and compare equal.
        String strAtOld = simpleDate.format(dateOld);
        String strAtNew = simpleDate.format(dateNew);
        // If parsing fails, a time not yet parsed stays 0, which sorts as oldest.
        try {
            dt1 = simpleDate.parse(strAtOld).getTime();
            dt2 = simpleDate.parse(strAtNew).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A later first argument gives -1, so it sorts ahead. Equal times give 0.
        return dt1 > dt2 ? -1 : (dt1 < dt2 ? 1 : 0);
    }

}
