/*
 * Drives the medal screens under Robolectric, signing in as seeded accounts and following each
 * started screen through one shared AppHost. award opens a class's student list, taps a student
 * row, sets star ratings on the named cells of the medal grid and confirms, then waits for the
 * grid to close. Each test then opens a medal grid in another mode and reads its cell labels. A
 * label holds a medal or student name, then a count in parentheses on a second line. Tapping a
 * cell leads to MedalingActivity's history list.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Medals: award from a class's student list, a student's medals, a class's counts, a medal's history. */
@RunWith(RobolectricTestRunner.class)
public class MedalGridActivityTest {

    /**
     * One host per test instance; its start, follow and waitFor calls are how every helper and
     * test reaches the screen now on top.
     */
    private final AppHost host = new AppHost();

    /** The student list the main menu's "issue medals" entry opens for a class. */
    private Activity studentList(Activity from, String classUserId) {
        // The class id travels as an intent extra; follow then gives the list time to load before
        // the caller looks for student rows.
        Activity a = host.start(new Intent(from, StudentSelectActivity.class).putExtra("com.torlaren.minhang.medal_grid.class_user_id", classUserId));
        host.follow(1500);
        return a;
    }

    /**
     * Builds each row afresh with getView instead of reading on-screen children, so rows outside
     * the visible area are still found. Matching is by prefix because cells carry a count suffix:
     * a cell reading "name\n(1)" matches "name".
     */
    private static int indexOf(android.widget.AdapterView<?> list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(textId)).getText().toString().startsWith(text)) return i;
        }
        // Failing here with the searched text makes a missing seed row the reported cause, instead
        // of a later cast or index error.
        throw new AssertionError("no item " + text);
    }

    /** Picks a student of the list, gives each named medal the stars, and confirms. */
    private void award(Activity students, String student, String[] medals, int stars) {
        ListView list = (ListView) students.findViewById(R.id.member_list);
        int row = indexOf(list, R.id.item_student_name, student);
        // The row index serves as both position and id; the click starts MedalGridActivity, which
        // follow returns.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Activity grid = host.follow(1500);
        assertTrue("on top: " + grid, grid instanceof MedalGridActivity);
        GridView medalGrid = (GridView) grid.findViewById(R.id.medal_issuing_list);
        for (String medal : medals) {
            // Only the named medals get a rating, all of them the same star value; the other cells
            // are left as the grid built them.
            View cell = medalGrid.getAdapter().getView(indexOf(medalGrid, R.id.medal_desc, medal), null, medalGrid);
            ((RatingBar) cell.findViewById(R.id.rating_bar)).setRating(stars);
        }
        // The confirm button sits inside the included title bar, so it is looked up through that
        // view.
        grid.findViewById(R.id.title_bar).findViewById(R.id.common_title_right_clickable).performClick();
        // Waits up to three seconds for the grid to finish, so the caller is back on the student
        // list before its next step.
        assertTrue(host.waitFor(grid::isFinishing, 3000));
    }

    /**
     * Reads the medal_desc text of a freshly built cell at position i; in these grids that view
     * holds both medal labels and student labels.
     */
    private static String cellText(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.medal_desc)).getText().toString();
    }

    @Test
    public void awardShowsOnTheStudentsMedals() {
        // One award of one medal leads to that medal alone, with a count of one, in the student's
        // grid, and to one row in its history.
        Activity board = host.signIn("13900000013", "form123");
        award(studentList(board, "5f2000000000000000000011"), "小红", new String[]{"劳动小能手"}, 3);

        // the student's medals, as a medal link in a note opens them
        Activity mine = host.start(new Intent(board, MedalGridActivity.class).putExtra("com.torlaren.minhang.yuan.Type", MedalGridActivity.TYPE_VIEW_SPEC_STUDENT)
                .putExtra("com.torlaren.minhang.medal_grid.student_id", "5f4000000000000000000202"));
        host.follow(1500);
        GridView grid = (GridView) mine.findViewById(R.id.medal_issuing_list);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("劳动小能手\n(1)", cellText(grid, 0));
        grid.getAdapter().getView(0, null, grid).performClick();
        Activity history = host.follow(1500);
        assertTrue("on top: " + history, history instanceof MedalingActivity);
        // Two of the history adapter's rows are not awards, so a single award gives a count of
        // three.
        assertEquals(1, ((ListView) history.findViewById(R.id.medaling_list)).getAdapter().getCount() - 2);
    }

    @Test
    public void classMedalsAreCountedAndOrderedByCount() {
        // Two awards to the same student, the first for two medals and the second repeating one of
        // them, give counts two, one and zero.
        Activity board = host.signIn("13900000015", "teacher223");
        Activity students = studentList(board, "5f2000000000000000000013");
        award(students, "小丽", new String[]{"运动健将", "礼貌之星"}, 2);
        award(students, "小丽", new String[]{"运动健将"}, 1);

        // the list's right button shows the class's medals, most awarded first
        students.findViewById(R.id.title_bar).findViewById(R.id.common_title_right_clickable).performClick();
        Activity cls = host.follow(1500);
        GridView grid = (GridView) cls.findViewById(R.id.medal_issuing_list);
        // Sorted by count, the repeated medal comes first, and a medal nobody received still
        // appears with zero.
        assertEquals("运动健将\n(2)", cellText(grid, 0));
        assertEquals("礼貌之星\n(1)", cellText(grid, 1));
        assertEquals("劳动小能手\n(0)", cellText(grid, 2));

        // a medal's students, then one student's awards of it
        grid.getAdapter().getView(0, null, grid).performClick();
        Activity byMedal = host.follow(1500);
        GridView kids = (GridView) byMedal.findViewById(R.id.medal_issuing_list);
        // Only one student holds this medal, with two awards, and tapping her opens a history with
        // two award rows.
        assertEquals(1, kids.getAdapter().getCount());
        assertEquals("小丽\n(2)", cellText(kids, 0));
        kids.getAdapter().getView(0, null, kids).performClick();
        Activity history = host.follow(1500);
        assertTrue("on top: " + history, history instanceof MedalingActivity);
        assertEquals(2, ((ListView) history.findViewById(R.id.medaling_list)).getAdapter().getCount() - 2);
    }

    @Test
    public void branchHeadAwardsTwoMedalsFromTheMainMenu() throws Exception {
        // The branch head's main menu comes from HomeTimelineActivityTest's helper, and pick taps
        // the medal entry in it.
        Activity menu = HomeTimelineActivityTest.branchMenu(host);
        // the branch's only class: its student list opens at once
        Activity students = HomeTimelineActivityTest.pick(host, menu, R.string.menu_medal);
        assertTrue("on top: " + students, students instanceof StudentSelectActivity);
        award(students, "小宇", new String[]{"劳动小能手", "礼貌之星"}, 2);

        students.findViewById(R.id.title_bar).findViewById(R.id.common_title_right_clickable).performClick();
        GridView grid = (GridView) host.follow(1500).findViewById(R.id.medal_issuing_list);
        // Positions are looked up instead of fixed at 0 and 1, because both medals tie at one
        // award and their order is not asserted.
        assertEquals("劳动小能手\n(1)", cellText(grid, indexOf(grid, R.id.medal_desc, "劳动小能手")));
        assertEquals("礼貌之星\n(1)", cellText(grid, indexOf(grid, R.id.medal_desc, "礼貌之星")));
    }
}
