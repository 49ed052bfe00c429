/*
 * Drives the profile editor reached from the More tab, then reads the server's copy back through
 * ProfileProtocol's fetch into ProfileDao. The tests cover editing fields, refused input, a lunar
 * birthday, the icon chosen through the photo grid and crop screen, and a system cover.
 * `openProfile` signs in and opens the editor, and `row` and `value` reach the edit or text widget
 * inside a settings row. `returnResult` and `backTo` hand a finished screen's result to its caller
 * and then give the caller time to react. The `board` field holds the main screen, so results can
 * go back to it and the More tab can be read again.
 */
package com.torlaren.minhang.yuan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AreaDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.protocol.ProfileProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** My profile: name, gender, description, homepage, area, the lunar birthday. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    private final AppHost host = new AppHost();
    /**
     * Set on sign-in; later steps hand results back to it and reopen its More tab.
     */
    private Activity board;

    private Activity openProfile(String login, String pwd) {
        board = host.signIn(login, pwd);
        host.moreTab(board).findViewById(R.id.more_my_info).performClick();
        // The activity `follow` returns must be the editor, or the test fails at once with what
        // was on top instead.
        Activity edit = host.follow(1500);
        assertTrue("on top: " + edit, edit instanceof ProfileEditActivity);
        return edit;
    }

    private static EditText row(Activity a, int id) {
        // Every settings row reuses the same inner ids, so the row's own id is looked up first and
        // the value widget is found inside it.
        return (EditText) a.findViewById(id).findViewById(R.id.setting_edit_value);
    }

    private static TextView value(Activity a, int id) {
        return (TextView) a.findViewById(id).findViewById(R.id.setting_text_value);
    }

    /** Hands a finished activity's result to the one that started it, as the system would. */
    private void returnResult(Activity caller, Activity child) {
        // The child's starting intent, result code and result data go to the caller's
        // onActivityResult, as the system would deliver them.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The short follow lets the caller handle the result before the next assertion.
        host.follow(300);
    }

    @Test
    public void editsReachTheServerAndTheMoreTab() throws Exception {
        Activity edit = openProfile("13800000105", "parent423");
        row(edit, R.id.settings_edit_firstname).setText("丽丽妈妈");
        row(edit, R.id.settings_edit_person_url).setText("http://example.com/lili");

        edit.findViewById(R.id.settings_text_gender).performClick();
        ListView genders = (ListView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.list_view);
        // Position 1 in the gender list is the one later expected as the female label and as
        // stored gender 1.
        genders.performItemClick(null, 1, 1);
        assertEquals(edit.getString(R.string.str_gender_female), value(edit, R.id.settings_text_gender).getText().toString());

        edit.findViewById(R.id.settings_edit_information).performClick();
        Activity editor = host.follow(500);
        assertTrue("on top: " + editor, editor instanceof MultilineEditorActivity);
        ((EditText) editor.findViewById(R.id.multiline_editor)).setText("喜欢画画");
        // `re_right_container` is the title bar's right-hand action; here and on the other screens
        // it saves or confirms.
        editor.findViewById(R.id.re_right_container).performClick();
        // The editor's text only reaches the profile screen through its result.
        returnResult(edit, editor);
        assertEquals("喜欢画画", value(edit, R.id.settings_edit_information).getText().toString());

        // the area comes from the province list, then that province's cities
        value(edit, R.id.settings_edit_location).performClick();
        // The first dialog lists provinces; choosing one replaces it with a dialog of that
        // province's cities.
        ListView provinces = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Area province = (Area) provinces.getAdapter().getItem(0);
        provinces.performItemClick(null, 0, 0);
        ListView cities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Area city = (Area) cities.getAdapter().getItem(0);
        // The city list is filtered by the chosen province, so each city's `pcode` equals the
        // province's `code`.
        assertEquals(province.code, city.pcode);
        cities.performItemClick(null, 0, 0);
        // The location row shows the province name followed directly by the city name, with no
        // separator.
        assertEquals(province.name + city.name, value(edit, R.id.settings_edit_location).getText().toString());

        edit.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(edit::isFinishing, 3000));
        // Returning the editor's result to the main screen is what refreshes the More tab's name.
        returnResult(board, edit);
        View more = host.moreTab(board);
        assertEquals("丽丽妈妈", ((TextView) more.findViewById(R.id.user_name)).getText().toString());

        // Fetching again proves the edits were stored on the server and not only shown locally.
        ProfileProtocol.getFetchProtocol().execute();
        Profile p = ProfileDao.getCurrent();
        assertEquals("丽丽妈妈", p.name);
        assertEquals(1, p.gender);
        assertEquals("喜欢画画", p.desc);
        assertEquals("http://example.com/lili", p.url);
        // The area is stored as the city's code, and AreaDao can resolve it back to an Area.
        assertEquals(city.code, p.area);
        assertNotNull(AreaDao.getAreaByCode(p.area));
    }

    @Test
    public void emptyNameBadHomepageAndLongDescriptionAreRefused() {
        Activity edit = openProfile("13800000105", "parent423");
        row(edit, R.id.settings_edit_firstname).setText("");
        // With an empty name the save is refused: the screen stays open and shows an alert.
        edit.findViewById(R.id.re_right_container).performClick();
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.settings_alert_name_is_empty),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        row(edit, R.id.settings_edit_firstname).setText("小丽妈妈");
        // Only the homepage is invalid now, since the name was filled in again.
        row(edit, R.id.settings_edit_person_url).setText("not a url");
        edit.findViewById(R.id.re_right_container).performClick();
        host.follow(300);
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.url_invalid), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // the description editor keeps at most 30 characters
        edit.findViewById(R.id.settings_edit_information).performClick();
        Activity editor = host.follow(500);
        EditText text = (EditText) editor.findViewById(R.id.multiline_editor);
        // 35 characters are typed (three runs of ten plus five), and the editor keeps only the
        // first 30.
        text.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五");
        assertEquals(30, text.getText().length());
    }

    private static com.torlaren.minhang.yuan.views.DatePicker picker(Dialog d) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        return (com.torlaren.minhang.yuan.views.DatePicker) root.getChildAt(0);
    }

    @Test
    public void lunarBirthdayIsPickedInLunarAndStoredInSolar() throws Exception {
        board = host.signIn("13800000104", "parent323");
        Profile lunar = ProfileDao.getCurrent().copy();
        // Setting `lunar` to 1 on the server makes the editor open the birthday picker in lunar
        // mode, as the next assertion checks.
        lunar.lunar = 1;
        ProfileProtocol.getUpdateProtocol(lunar).execute();
        host.moreTab(board).findViewById(R.id.more_my_info).performClick();
        Activity edit = host.follow(1500);

        // 2023 has a leap second month: its first day is 22 March
        value(edit, R.id.settings_edit_birthday).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(picker(d).isLunar());
        // init(year, month, day, leap) sets 2023, month 2, day 1 with the leap flag on. Here month
        // 2 means the second month, matching the label checked below.
        picker(d).init(2023, 2, 1, true);
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) picker(d).getParent()).getChildAt(1);
        // The second button in the picker's button row confirms the date.
        buttons.getChildAt(1).performClick();
        assertEquals("2023年 农历闰二月初一", value(edit, R.id.settings_edit_birthday).getText().toString());
        edit.findViewById(R.id.re_right_container).performClick();
        assertTrue(host.waitFor(edit::isFinishing, 3000));

        ProfileProtocol.getFetchProtocol().execute();
        Calendar b = ProfileDao.getCurrent().birthDay;
        assertEquals(2023, b.get(Calendar.YEAR));
        // Calendar months are zero-based, so MARCH is 2. Together with day 22 this is the solar
        // date the lunar pick must map to.
        assertEquals(Calendar.MARCH, b.get(Calendar.MONTH));
        assertEquals(22, b.get(Calendar.DAY_OF_MONTH));

        // opened again, the picker shows that solar day as the lunar date it came from
        host.moreTab(board).findViewById(R.id.more_my_info).performClick();
        edit = host.follow(1500);
        value(edit, R.id.settings_edit_birthday).performClick();
        com.torlaren.minhang.yuan.views.DatePicker again = picker(ShadowDialog.getLatestDialog());
        assertEquals(2023, again.getYear());
        assertEquals(2, again.getMonth());
        assertEquals(1, again.getDayOfMonth());
        // Opening the editor again converts the stored solar date back into the leap lunar month.
        assertTrue(again.isLeapMonth());
    }

    /** Finishes the activity on top's job: hands its result to caller and returns caller. */
    private Activity backTo(Activity caller, Activity child) {
        // The child must finish by itself first; its result code and data are only final once it
        // has.
        assertTrue(child + " finishing", host.waitFor(child::isFinishing, 5000));
        returnResult(caller, child);
        return caller;
    }

    /** Adds a new photo as the icon: the grid's add button, the album, the crop screen. */
    private String newIcon(Activity grid, int color) throws Exception {
        // String.valueOf turns a null icon into "null", so the wait below still works for an
        // account with no icon yet.
        String before = ProfileDao.getCurrent().icon;
        grid.findViewById(R.id.re_right_container).performClick();
        Activity chooser = host.follow(500);
        ListView sources = (ListView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.list_view);
        // Source 1 in the chooser's list starts the album picker, an ACTION_GET_CONTENT intent.
        sources.performItemClick(null, 1, 1);
        android.content.Intent pick = shadowOf(chooser).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.getAction());
        // Each photo is named after its colour, so the two calls write different files and make
        // different icons.
        java.io.File photo = new java.io.File(chooser.getCacheDir(), "new" + color + ".jpg");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A file Uri to the saved JPEG goes back as the picked image, which leads the chooser on
        // to the crop screen.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        Activity crop = host.follow(1500);
        assertTrue("on top: " + crop, crop instanceof CropImageActivity);
        crop.findViewById(R.id.saveCrop).performClick();
        backTo(chooser, crop);
        // Each result is handed one level up in turn: crop to chooser, then chooser to grid.
        backTo(grid, chooser);
        // The icon URL changes only after the upload completes, so the test polls up to 5 s.
        assertTrue(host.waitFor(() -> !String.valueOf(before).equals(ProfileDao.getCurrent().icon), 5000));
        return ProfileDao.getCurrent().icon;
    }

    @Test
    public void iconFromANewPhotoThenFromHistory() throws Exception {
        Activity edit = openProfile("13800000103", "parent223");
        edit.findViewById(R.id.settings_click_icon).performClick();
        Activity grid = host.follow(1500);
        assertTrue("on top: " + grid, grid instanceof PhotoGridActivity);
        String first = newIcon(grid, 0xff3366cc);
        String second = newIcon(grid, 0xffcc6633);
        android.widget.GridView photos = (android.widget.GridView) grid.findViewById(R.id.photo_list);
        // Each new photo adds one entry to the grid's history, so two uploads give two entries.
        assertTrue(host.waitFor(() -> photos.getAdapter().getCount() == 2, 3000));

        // the older photo, from the history, becomes the icon again
        photos.performItemClick(null, 1, 1);
        Activity gallery = host.follow(1000);
        assertTrue("on top: " + gallery, gallery instanceof GalleryCoverIconActivity);
        gallery.findViewById(R.id.send_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        backTo(grid, gallery);
        grid.onBackPressed();
        backTo(edit, grid);
        ProfileProtocol.getFetchProtocol().execute();
        // The server's icon equals the first upload again, and the two uploads gave different
        // URLs.
        assertEquals(first, ProfileDao.getCurrent().icon);
        assertFalse(first.equals(second));
    }

    @Test
    public void coverFromTheSystemCovers() {
        host.signIn("13800000103", "parent223");
        // the screen the cover chooser's "system covers" entry opens
        Activity covers = host.start(new android.content.Intent(host.top(), SystemCoversActivity.class));
        host.follow(1500);
        android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) covers.findViewById(R.id.gallery);
        assertTrue(gallery.getAdapter().getCount() > 1);
        // Position 1 is a cover other than the first, which the count check above guarantees
        // exists.
        gallery.performItemClick(null, 1, 1);
        covers.findViewById(R.id.title_bar).findViewById(R.id.common_title_right_clickable).performClick();
        assertTrue(host.waitFor(covers::isFinishing, 3000));
        // The cover URL the screen returns must already be the stored cover once it finishes.
        String url = shadowOf(covers).getResultIntent().getStringExtra("com.torlaren.minhang.yuan.String");
        assertEquals(url, ProfileDao.getCurrent().cover);
    }
}
