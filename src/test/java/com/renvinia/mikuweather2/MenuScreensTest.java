/*
 * Tests where the main list's menu button leads: the FAQ reset, the About screen, the licence
 * notices and the box of other versions, plus two activities opened directly. choose opens a fresh
 * list, shows the popup and calls its click listener with the item whose title matches; started
 * then checks the activity that click asked for and builds it from that intent. find walks the
 * view tree depth first, and shows looks through it for a TextView with exactly the given text.
 */
package com.renvinia.mikuweather2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renvinia.mikuweather2.activities.AboutActivity;
import com.renvinia.mikuweather2.activities.FaqActivity;
import com.renvinia.mikuweather2.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreensTest extends AppTestBase {
    private MainActivity main;

    /** Opens the menu from the list's menu button and taps the item with the title. */
    private void choose(String title) {
        // Each call opens a new list, so main is the activity whose menu was tapped and whose
        // started intents started reads.
        main = openList().get();
        main.findViewById(R.id.menubutton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T started(Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View find(View root, Predicate<View> match) {
        // The root is tested before its children, so the first match in depth-first order is
        // returned, or null when nothing matches.
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean shows(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)) != null;
    }

    @Test
    public void faqResetRunsTheFirstRunSetupAgainOnTheNextLaunch() {
        choose("FAQ");
        FaqActivity faq = started(FaqActivity.class);
        PreferenceFragment screen = (PreferenceFragment) faq.getFragmentManager().findFragmentById(R.id.faq_fragment);
        // The reset sets the first-run flag, keyed by newfirstrun plus the version string, back to
        // true, so the next launch runs first-run setup again.
        click(screen, "faq_fix_reset");
        assertEquals("数据已经重置", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(app.getSharedPreferences("temset", Context.MODE_PRIVATE)
                .getBoolean("newfirstrun" + app.getString(R.string.version), false));

        // Clearing the recorded dialogs makes index 0 the first dialog of the next launch, whose
        // text must be the whole Welcome string.
        ShadowDialog.reset();
        openList();
        Dialog welcome = ShadowDialog.getShownDialogs().get(0);
        CharSequence message = ((TextView) welcome.findViewById(android.R.id.message)).getText();
        assertEquals(app.getString(R.string.Welcome), message.toString());
    }

    @Test
    public void aboutShowsNameAndVersionWithBarsInTheSavedColour() {
        int blue = app.getColor(R.color.tianyiblue);
        // The base colour saved before opening is expected on both the status bar and the
        // navigation bar.
        prefs().edit().putInt("base_color", blue).commit();
        choose("关于...");
        AboutActivity about = started(AboutActivity.class);
        View content = about.findViewById(android.R.id.content);
        assertTrue(shows(content, app.getString(R.string.app_name)));
        assertTrue(shows(content, app.getString(R.string.version)));
        assertEquals(blue, about.getWindow().getStatusBarColor());
        assertEquals(blue, about.getWindow().getNavigationBarColor());
    }

    @Test
    public void licencesListTheThreeNotices() {
        choose("开源许可");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The notices are HTML loaded into a WebView inside the dialog; the shadow keeps the data
        // of the last loadDataWithBaseURL call, which must name each of the three libraries.
        WebView notices = (WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
        String html = shadowOf(notices).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("LicensesDialog"));
        assertTrue(html.contains("FloatingActionButton"));
        assertTrue(html.contains("OverScrollDecor"));
    }

    @Test
    public void otherVersionsBoxOpensAMarketViewForEachChoice() {
        choose("♂");
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button's intent is b and the negative's is a; both must be market uris, and
        // their id query parameters must differ.
        Intent b = shadowOf(main).getNextStartedActivity();
        box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent a = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, b.getAction());
        assertEquals("market", b.getData().getScheme());
        assertEquals("market", a.getData().getScheme());
        assertNotEquals(a.getData().getQueryParameter("id"), b.getData().getQueryParameter("id"));
    }

    @Test
    public void newCityConfigurationAndDonationOpenTheirLayouts() {
        // These two activities are set up on their own, without the menu, and only a text from
        // each layout is checked.
        View newCity = Robolectric.setupActivity(MWNewCityConfigurationActivity.class).findViewById(android.R.id.content);
        assertTrue(shows(newCity, "新城市设置"));
        View donation = Robolectric.setupActivity(DonationActivity.class).findViewById(android.R.id.content);
        assertTrue(shows(donation, "感谢你的支持！"));
    }
}
