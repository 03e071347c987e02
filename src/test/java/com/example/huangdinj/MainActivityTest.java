/*
 * Robolectric tests drive MainActivity only through its views: each test builds a fresh activity,
 * usually ticks the consent box and presses btnyszc to reach the main screen, then clicks views or
 * types into et and presses startss. Each test checks the results through view visibility, list
 * contents, the URL last loaded into the WebView, the clipboard and the latest toast. Every helper
 * reads the single activity field, so launch must run before any view lookup.
 */
package com.example.huangdinj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect this as the last loaded URL whenever a search has opened no chapter, so
     * comparing against it shows that nothing new was loaded.
     */
    private static final String SW1 = "file:///android_asset/sw1.html";
    private MainActivity activity;

    private void launch() {
        // setup() takes the activity through create, start and resume, and the field is replaced,
        // so a second call acts as a relaunch that keeps only what the app saved to its files
        // directory.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The box is ticked before the agree button is pressed, the order a user must follow on a
     * first launch.
     */
    private void launchMainScreen() {
        launch();
        click(R.id.checkbox);
        click(R.id.btnyszc);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * setText replaces any earlier query, so each search starts from only the given text.
     */
    private void search(String text) {
        ((EditText) view(R.id.et)).setText(text);
        click(R.id.startss);
    }

    private List<String> items() {
        ListView listv = (ListView) view(R.id.listv);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listv.getCount(); i++) {
            // The cast assumes the list adapter holds plain strings, one title per row.
            items.add((String) listv.getItemAtPosition(i));
        }
        return items;
    }

    private String loadedUrl() {
        // This is the most recent loadUrl call, not what is on screen, so a search that opens
        // nothing leaves the previous URL here.
        return shadowOf((WebView) view(R.id.webview)).getLastLoadedUrl();
    }

    private String clipboardText() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip returns null when nothing has been copied, so this throws unless an
        // earlier step copied text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a failed check names the view;
            // isShown is false if the view or any ancestor is hidden.
            assertEquals(activity.getResources().getResourceEntryName(id), shown, view(id).isShown());
        }
    }

    private int agreeColor() {
        // This throws ClassCastException if the button's background is not a plain ColorDrawable.
        return ((ColorDrawable) view(R.id.btnyszc).getBackground()).getColor();
    }

    @Test
    public void firstLaunchShowsConsentScreen() {
        launch();
        assertShown(true, R.id.yszc, R.id.yszcnr, R.id.clkyszc, R.id.checkbox, R.id.btnyszc, R.id.btnyszc2);
        assertShown(false, R.id.swcheckbox, R.id.lscheckbox, R.id.et, R.id.startss, R.id.listv, R.id.webview,
                R.id.btnss, R.id.about, R.id.bttv, R.id.gzhtv);
        assertEquals("隐私政策", ((TextView) view(R.id.clkyszc)).getText().toString());
        assertFalse(view(R.id.btnyszc).isEnabled());
        assertEquals(Color.rgb(160, 160, 160), agreeColor());
    }

    @Test
    public void consentBoxEnablesAndDisablesAgree() {
        launch();
        click(R.id.checkbox);
        assertTrue(view(R.id.btnyszc).isEnabled());
        assertEquals(Color.rgb(0, 91, 251), agreeColor());
        click(R.id.checkbox);
        assertFalse(view(R.id.btnyszc).isEnabled());
        assertEquals(Color.rgb(160, 160, 160), agreeColor());
    }

    @Test
    public void policyLinkOpensPolicyUrl() {
        launch();
        TextView link = (TextView) view(R.id.clkyszc);
        ((Spanned) link.getText()).getSpans(0, 4, URLSpan.class)[0].onClick(link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/privacy-policy", intent.getDataString());
    }

    @Test
    public void agreeShowsMainScreenAndIsRemembered() {
        launchMainScreen();
        // Agreement is kept as a file in the files directory, which is what lets the second loop
        // pass see the main screen.
        assertTrue(new File(activity.getFilesDir(), "hdnj95.txt").exists());
        // The first pass checks the screen right after agreeing; the second checks it after a
        // relaunch.
        for (int launches = 0; launches < 2; launches++) {
            assertShown(true, R.id.swcheckbox, R.id.lscheckbox, R.id.et, R.id.startss, R.id.listv, R.id.btnss,
                    R.id.about);
            assertShown(false, R.id.yszc, R.id.yszcnr, R.id.clkyszc, R.id.checkbox, R.id.btnyszc, R.id.btnyszc2,
                    R.id.webview, R.id.bttv, R.id.gzhtv);
            launch();
        }
    }

    @Test
    public void listHoldsBothBooksWithBothBoxesTicked() {
        launchMainScreen();
        List<String> items = items();
        // 162 is 81 chapters from each book: index 81 is the first 灵枢 chapter and 161 the last.
        assertEquals(162, items.size());
        assertEquals("素问 01 上古天真论", items.get(0));
        assertEquals("灵枢 01 九针十二原", items.get(81));
        assertEquals("灵枢 81 痈疽", items.get(161));
        assertTrue(((android.widget.CheckBox) view(R.id.swcheckbox)).isChecked());
        assertTrue(((android.widget.CheckBox) view(R.id.lscheckbox)).isChecked());
    }

    @Test
    public void tapOpensChapterPageAndBackReturnsToList() throws Exception {
        launchMainScreen();
        shadowOf((ListView) view(R.id.listv)).performItemClick(items().indexOf("灵枢 10 经脉"));
        assertEquals("file:///android_asset/ls10.html", loadedUrl());
        assertShown(true, R.id.webview);
        assertShown(false, R.id.listv, R.id.et, R.id.startss, R.id.swcheckbox, R.id.lscheckbox);
        // Opening the asset throws IOException if ls10.html does not exist, so the loaded URL
        // points at a real page.
        activity.getAssets().open("ls10.html").close();

        WebView webview = (WebView) view(R.id.webview);
        // No public getter exposes a view's key listener, so it is read from View's private
        // listener fields by reflection.
        View.OnKeyListener back = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webview, "mListenerInfo"), "mOnKeyListener");
        assertTrue(back.onKey(webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertShown(true, R.id.listv, R.id.et, R.id.startss, R.id.swcheckbox, R.id.lscheckbox);
        assertShown(false, R.id.webview);
    }

    @Test
    public void longPressCopiesItem() {
        launchMainScreen();
        ListView listv = (ListView) view(R.id.listv);
        // Position 1 is the second title; the null view argument means the listener must not
        // depend on the row view.
        assertTrue(listv.getOnItemLongClickListener().onItemLongClick(listv, null, 1, 1));
        assertEquals("素问 02 四气调神大论", clipboardText());
        assertEquals("已经复制……", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chapterNumberOpensTickedBook() {
        launchMainScreen();
        // With both books ticked, "5" opens 素问 chapter 5.
        search("5");
        assertEquals("file:///android_asset/sw5.html", loadedUrl());
        assertShown(true, R.id.webview);
        assertShown(false, R.id.listv, R.id.et);

        click(R.id.swcheckbox);
        search("81");
        assertEquals("file:///android_asset/ls81.html", loadedUrl());

        // With neither book ticked, the number opens nothing, so the URL stays at ls81 and a toast
        // asks for a book.
        click(R.id.lscheckbox);
        search("6");
        assertEquals("file:///android_asset/ls81.html", loadedUrl());
        assertEquals("请先勾选《素问》或《灵枢》……", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keywordSearchListsMatchesOfBothBooks() {
        launchMainScreen();
        search("阴阳");
        // The matches come in list order, all 素问 titles before 灵枢, and the WebView keeps SW1.
        assertEquals(Arrays.asList("素问 05 阴阳应象大论", "素问 06 阴阳离合论", "素问 07 阴阳别论", "素问 29 太阴阳明论",
                "素问 79 阴阳类论", "灵枢 40 阴阳清浊", "灵枢 41 阴阳系日月", "灵枢 64 阴阳二十五人"), items());
        assertEquals(SW1, loadedUrl());
    }

    @Test
    public void aboutShowsTextsAndCopiesAccountName() {
        launchMainScreen();
        click(R.id.about);
        assertShown(true, R.id.bttv, R.id.gzhtv);
        assertShown(false, R.id.et, R.id.startss, R.id.listv, R.id.swcheckbox, R.id.lscheckbox, R.id.webview);
        assertEquals("点我复制公众号名称", ((TextView) view(R.id.gzhtv)).getText().toString());
        click(R.id.gzhtv);
        assertEquals("示例公众号", clipboardText());
        assertEquals("已经复制，请去微信粘贴……", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchButtonReturnsToListOrOpenArticle() {
        launchMainScreen();
        click(R.id.about);
        // With no chapter opened yet, btnss goes back to the list.
        click(R.id.btnss);
        assertShown(true, R.id.listv, R.id.et, R.id.startss, R.id.swcheckbox, R.id.lscheckbox);
        assertShown(false, R.id.webview, R.id.bttv, R.id.gzhtv);

        // Position 2 is 素问 chapter 3, so btnss now returns to that page instead.
        shadowOf((ListView) view(R.id.listv)).performItemClick(2);
        click(R.id.about);
        click(R.id.btnss);
        assertShown(true, R.id.webview);
        assertShown(false, R.id.listv, R.id.et, R.id.bttv, R.id.gzhtv);
        assertEquals("file:///android_asset/sw3.html", loadedUrl());
    }

    // The rules the search rests on.

    @Test
    public void onlyOneOrTwoDigitsFrom1To81AreAChapterNumber() {
        launchMainScreen();
        // "0" and "82" fall outside 1 to 81, and "007" has three digits; each is passed as the
        // assertion message so a failure names the input.
        for (String notChapter : new String[] {"0", "82", "007"}) {
            search(notChapter);
            assertEquals(notChapter, SW1, loadedUrl());
            assertShown(false, R.id.webview);
        }
        // The surrounding spaces are ignored, so this still opens chapter 5.
        search(" 5 ");
        assertEquals("file:///android_asset/sw5.html", loadedUrl());
    }

    @Test
    public void numberSearchWithNoBookTickedLeavesTheListShowing() {
        launchMainScreen();
        click(R.id.swcheckbox);
        click(R.id.lscheckbox);
        // A number search with no book ticked opens no page, so btnss falls back to the list.
        search("5");
        click(R.id.about);
        click(R.id.btnss);
        assertShown(true, R.id.listv);
        assertShown(false, R.id.webview);

        click(R.id.swcheckbox);
        search("5");
        click(R.id.about);
        click(R.id.btnss);
        assertShown(true, R.id.webview);
        assertEquals("file:///android_asset/sw5.html", loadedUrl());
    }

    @Test
    public void everyKeywordMustMatch() {
        launchMainScreen();
        // The run of two spaces still splits the query into two keywords; only 素问 05 contains both
        // 阴阳 and 大.
        search("阴阳  大");
        assertEquals(Arrays.asList("素问 05 阴阳应象大论"), items());
    }

    @Test
    public void keywordSearchLooksOnlyInTickedBooks() {
        launchMainScreen();
        click(R.id.swcheckbox);
        search("阴阳");
        assertEquals(Arrays.asList("灵枢 40 阴阳清浊", "灵枢 41 阴阳系日月", "灵枢 64 阴阳二十五人"), items());
        click(R.id.swcheckbox);
        click(R.id.lscheckbox);
        // With only 素问 ticked, 太阴 matches just chapter 29.
        search("太阴");
        assertEquals(Arrays.asList("素问 29 太阴阳明论"), items());
    }

    @Test
    public void nothingFoundKeepsListAndEmptyInputShowsSuwenOnly() {
        launchMainScreen();
        search("阴阳");
        List<String> before = items();
        // A query with no match shows a toast and leaves the earlier results in place.
        search("无此句");
        assertEquals("什么也没找到……", ShadowToast.getTextOfLatestToast());
        assertEquals(before, items());

        // Empty input shows a toast and resets the list to the 81 素问 titles, even though both
        // boxes are ticked.
        search("");
        assertEquals("请输入关键字……", ShadowToast.getTextOfLatestToast());
        List<String> items = items();
        assertEquals(81, items.size());
        assertEquals("素问 81 解精微论", items.get(80));
    }
}
