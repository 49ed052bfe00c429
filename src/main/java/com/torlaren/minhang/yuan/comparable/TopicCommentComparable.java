/*
 * Orders TopicComment objects by createAt, newest first, at whole-second precision; a null
 * createAt on either argument throws NullPointerException.
 */
package com.torlaren.minhang.yuan.comparable;

import com.torlaren.minhang.yuan.entity.TopicComment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TopicCommentComparable implements Comparator<TopicComment> {

    @Override
    public int compare(TopicComment object0, TopicComment object1) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long dt1 = 0;
        long dt2 = 0;
        Calendar oldAt = object0.createAt;
        Calendar newAt = object1.createAt;

        Date dateOld = oldAt.getTime();
        Date dateNew = newAt.getTime();
        // The format has no milliseconds, so round-tripping through it truncates: 09:30:15.999 and
        // 09:30:15.001 both parse to 09:30:15.000 and tie.
        String strAtOld = simpleDate.format(dateOld);
        String strAtNew = simpleDate.format(dateNew);
        // When parsing throws, any value not yet assigned stays 0 and ranks as the oldest time.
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
