/*
 * Drives the app's composer under Robolectric to publish a survey, then checks that the results
 * page the server renders holds the survey's text and both options. Both tests pick the survey
 * type from the composer's title menu (titleMenu, which uses findList) before calling publish.
 * publish then fills the class scope, the deadline and two options, submits, and starts
 * PublishService so the note reaches the server. The two tests reach the results differently: one
 * starts SurveyResultActivity directly with the note id, the other taps the survey strip of the
 * note's timeline row. page re-fetches the WebView's last URL with the WebView's Cookie header,
 * because the shadow WebView renders nothing.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.ui.activity.publish.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A form master creates a survey in the legacy composer; its results page is shown. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void surveyIsPublishedAndItsResultsPageShown() throws Exception {
        AppHost host = new AppHost();
        Activity board = host.signIn("13900000013", "form123");
        Activity compose = ShareInTest.shareIn(host, board, ShareInTest.photo(board, 320, 240));
        // The System.nanoTime suffix makes the text unique, so the feed lookups below match this
        // run's note and not one published earlier against the same backend.
        String text = "春游去哪里 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.note_edit)).setText(text);

        // title menu: "survey"
        ListView items = titleMenu(host, compose);
        // For this account the survey entry sits at position 1 of the title menu; the branch test
        // below finds it at position 2. Both the position and the row id passed are 1.
        items.performItemClick(items.getChildAt(1), 1, 1);
        // Gives the composer time to switch to the survey form before publish looks up the survey
        // containers.
        host.idle(300);

        // Row 0 is the first entry of the class picker.
        publish(host, compose, 0);
        // Polls a parent's home feed for up to 15 s, because PublishService uploads the note in
        // the background after publish returns.
        assertTrue(host.waitFor(() -> Api.home("13800000101", "parent123").contains(text), 15000));
        // The server id of the note is used for the local lookup, the activity extra and the
        // expected results URL.
        String id = Api.idOf(Api.home("13800000101", "parent123"), text);
        assertTrue(Api.home("13800000101", "parent123").contains("[\"动物园\",\"植物园\"]"));

        // the survey link (KeyWordListener, type 6) opens the results page the server renders for this session
        assertTrue(host.waitFor(() -> NoteDao.getNoteByID(id) != null, 5000));
        Activity result = host.start(new Intent(board, SurveyResultActivity.class).putExtra("com.torlaren.minhang.yuan.String", id));
        ShadowWebView web = shadowOf((WebView) result.findViewById(R.id.wv_survey_detail));
        // The expected URL is SYSTEM_HOST followed by "service/survey/" and the id; for an id
        // "abc" that is SYSTEM_HOST + "service/survey/abc".
        assertEquals(HztApp.SYSTEM_HOST + "service/survey/" + id, web.getLastLoadedUrl());
        String html = page(web);
        assertTrue(html, html.contains("动物园") && html.contains("植物园") && html.contains(text));
    }

    @Test
    public void hqManagerPublishesASurveyAtTheBranchWithTheHomeTimelinesComposeButton() throws Exception {
        AppHost host = new AppHost();
        // The second element of the array switchToBranch returns is used as the branch's board,
        // the screen that holds the compose button.
        Activity branch = SchoolSwitchTest.switchToBranch(host)[1];
        Activity compose = composeFrom(host, branch);
        String text = "分园春游去哪里 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.note_edit)).setText(text);
        ListView items = titleMenu(host, compose);
        // Checks the label first, so that a change in menu order fails here rather than publishing
        // the wrong note type.
        assertEquals("调查", items.getAdapter().getItem(2));
        items.performItemClick(items.getChildAt(2), 2, 2);
        host.idle(300);
        publish(host, compose, 0); // 全校

        // the row's survey strip (KeyWordListener, type 6) opens the results
        ListView list = branch.findViewById(R.id.timeline_list_view);
        // Waits until the branch board's timeline adapter holds the published note.
        assertTrue(host.waitFor(() -> HomeTimelineActivityTest.holds(list, text), 15000));
        // Clicks the survey strip of every row whose note carries this run's unique text; in
        // practice that is the single published note.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object n = list.getAdapter().getItem(i);
            // getView with a null convertView builds a fresh row view that is not attached to the
            // list; its click listener still fires.
            if (n instanceof Note && text.equals(((Note) n).text)) list.getAdapter().getView(i, null, list).findViewById(R.id.feed_comments_append).performClick();
        }
        // The screen the strip opens is expected on top within 2 s; the test reads its WebView.
        ShadowWebView web = shadowOf((WebView) host.follow(2000).findViewById(R.id.wv_survey_detail));
        String html = page(web);
        assertTrue(html, html.contains("动物园") && html.contains("植物园") && html.contains(text));
    }

    /** Picks the class picker's row, the deadline and two options (动物园, 植物园), and publishes. */
    static void publish(AppHost host, Activity compose, int row) throws Exception {
        // classes
        compose.findViewById(R.id.publish_survey_scope_container).performClick();
        // The scope container opens the class chooser, which host.follow returns as the top
        // activity.
        Activity classes = host.follow(2500);
        ListView cl = classes.findViewById(R.id.survey_choose_class_list);
        // The position and id passed to performItemClick are both the caller's row.
        cl.performItemClick(cl.getChildAt(row), row, row);
        // The title bar's right button confirms the chosen class.
        classes.findViewById(R.id.common_title_right_clickable).performClick();
        // Hands the chooser's result back to the composer, so the scope is set before the deadline
        // step.
        host.returnResult(compose, classes);
        host.idle(300);

        // deadline
        compose.findViewById(R.id.publish_survey_time_container).performClick();
        host.idle(300);
        // The deadline picker is an AlertDialog. Pressing its positive button keeps whatever date
        // it opened with.
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(300);

        // the two options
        String[] names = {"动物园", "植物园"};
        // Each container is paired by index with the name in names; container one gets the first
        // name.
        int[] rows = {R.id.publish_survey_option_one_container, R.id.publish_survey_option_two_container};
        for (int i = 0; i < 2; i++) {
            compose.findViewById(rows[i]).performClick();
            // Each option container opens its own editor screen, which is filled in and returned
            // one at a time.
            Activity option = host.follow(1500);
            ((EditText) option.findViewById(R.id.survey_option_name)).setText(names[i]);
            option.findViewById(R.id.common_title_right_clickable).performClick();
            host.returnResult(compose, option);
            host.idle(300);
        }
        // The composer's right title button submits the survey.
        compose.findViewById(R.id.common_title_right_clickable).performClick();
        host.follow(2000);
        // Starting PublishService is what sends the queued note to the server; without it the feed
        // polls in the tests time out.
        host.startServices(PublishService.class);
    }

    /** The results page the server renders for the WebView's session. */
    static String page(ShadowWebView web) throws Exception {
        // Opens a new connection to the same URL the WebView loaded.
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Copies the Cookie header the WebView sent, so the server renders the page for the same
        // signed-in session.
        page.setRequestProperty("Cookie", web.getLastAdditionalHttpHeaders().get("Cookie"));
        // Reads the whole body and decodes it as UTF-8, so the Chinese option names compare
        // correctly.
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The home timeline's compose button, then its post item (ivTwo): the composer. */
    static Activity composeFrom(AppHost host, Activity board) {
        // The compose button opens a menu; after 800 ms of idling its ivTwo item is expected to be
        // clickable.
        board.findViewById(R.id.composer_button).performClick();
        host.idle(800);
        board.findViewById(R.id.ivTwo).performClick();
        return host.follow(2000);
    }

    /** Opens the composer's title menu and returns its list. */
    static ListView titleMenu(AppHost host, Activity compose) {
        compose.findViewById(R.id.common_title_middle_clickable).performClick();
        host.idle(300);
        // The title menu is a PopupWindow. The newest popup's content view is searched for its
        // list.
        return findList(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    /**
     * Searches the view tree depth first and returns the first ListView it finds, or null if there
     * is none.
     */
    static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
