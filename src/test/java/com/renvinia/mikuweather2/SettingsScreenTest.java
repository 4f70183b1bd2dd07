/*
 * Drives the settings screen under Robolectric: each test opens the list, follows its tool button
 * to SettingsActivity, changes preferences through their real dialogs and switches, and checks
 * what shared preferences then hold and what the list, the detail screen, the widget or the
 * service do with it. The helpers stack: openSettings fills both controllers, screen finds the
 * preference fragment in the settings activity, and click, listOf and choose act on its
 * preferences by key, so openSettings must run before any of them.
 */
package com.renvinia.mikuweather2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvinia.mikuweather2.activities.MainActivity;
import com.renvinia.mikuweather2.activities.SettingsActivity;
import com.renvinia.mikuweather2.activities.WeatherDetailViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreenTest extends AppTestBase {
    /**
     * Kept open behind the settings screen; tests pause and resume it and then expect it to show a
     * changed colour or background.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;

    /** Opens the list, then the settings screen from its settings button. */
    private void openSettings() {
        main = openList();
        main.get().findViewById(R.id.button_tool).performClick();
        // Pops the intent the tool button fired; the class check fails the test if the button
        // leads anywhere else.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands SettingsActivity whatever the list put in it; setup
        // takes it through create, start and resume, so its fragment exists.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private PreferenceFragment screen() {
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private void click(String key) {
        click(screen(), key);
    }

    private ListView listOf(String key) {
        click(key);
        // Clicking shows the preference's dialog, so getDialog returns it here; the AlertDialog
        // cast holds only for list-style preferences.
        return ((AlertDialog) ((DialogPreference) screen().findPreference(key)).getDialog()).getListView();
    }

    private void choose(String key, int position) {
        listOf(key).performItemClick(null, position, position);
        // Runs the main looper's queue so the dismissal and the store, and any work posted from
        // them, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String key(int id) {
        return app.getString(id);
    }

    @Test
    public void listEntriesStoreTheirChoiceAndTheWidgetTakesThePanel() {
        openSettings();
        // Row 2 of the panel list stores the string "2" under paneltype and shows 未来 as its
        // summary.
        choose(key(R.string.list16), 2);
        assertEquals("未来", screen().findPreference(key(R.string.list16)).getSummary());
        assertEquals("2", prefs().getString("paneltype", null));
        // Widget id 0 as laid out through the AppWidgetManager shadow; the redraw after the choice
        // does not happen at once, so the check below waits for the mirai background.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(0);
        idleUntil(() -> ((ImageView) widget.findViewById(R.id.miraiimageView2)).getDrawable() != null
                && shadowOf(((ImageView) widget.findViewById(R.id.miraiimageView2)).getDrawable()).getCreatedFromResId() == R.drawable.bg_wdt_mirai);
        choose(key(R.string.list05), 1);
        // A row index becomes a long here: row 1 stores 180 minutes, which the 3-hour summary
        // matches as 3 × 60. Each value must be read with the getter of its stored type, since
        // SharedPreferences throws ClassCastException on a mismatch.
        assertEquals(180, prefs().getLong("interval", 0));
        assertEquals(app.getString(R.string.list05add_3hr), screen().findPreference(key(R.string.list05)).getSummary());
        choose("snow_miku_options", 0);
        assertEquals(0, prefs().getInt("winterset", -1));
        choose(key(R.string.list18), 1);
        assertFalse(prefs().getBoolean("min_max", true));
        assertEquals(app.getString(R.string.list18add_max_min), screen().findPreference(key(R.string.list18)).getSummary());
    }

    @Test
    public void switchesStoreTheirState() {
        openSettings();
        for (String key : new String[]{key(R.string.list07), key(R.string.list09), key(R.string.list13),
                "detail_pref_keep_statusbar", "detail_pref_light_bar"})
            click(key);
        // Every getter's default is the opposite of the expected value, so a key that was never
        // written fails its assertion; nodisturb goes from off to on, the four others from on to
        // off.
        assertTrue(prefs().getBoolean("nodisturb", false));
        assertFalse(prefs().getBoolean("aqi", true));
        assertFalse(prefs().getBoolean("onclickrefresh", true));
        assertFalse(prefs().getBoolean("keep_statusbar", true));
        assertFalse(prefs().getBoolean("light_bar", true));
    }

    @Test
    public void typedCardTransparencyDrawsTheNextCards() {
        openSettings();
        // Text that is no number from 0 to 255 keeps the stored value; the last entry is stored.
        for (String typed : new String[]{"", "半透明", "300", "128"}) {
            click("detail_pref_card_transparancy");
            AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(box).getView()).setText(typed);
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // 255 is both the getter's default and the value the rejected entries leave, so until
            // 128 this check also passes if nothing was stored at all.
            assertEquals(typed.equals("128") ? 128 : 255, prefs().getInt("card_transparancy", 255));
        }
        assertTrue(ShadowToast.showedToast("透明度介于 0~255 之间"));
        // A fresh list activity, built after the change, draws the cards read below.
        RecyclerView list = openList().get().findViewById(R.id.mwconcept_listview);
        // Alpha is the stored value over 255: 128 / 255 ≈ 0.502, with 0.001 allowed.
        assertEquals(128 / 255f, card(list, 0).getAlpha(), 0.001);
    }

    @Test
    public void baseColourTintsTheScreensAndTheBarsWithKeepStatusBarOff() {
        openSettings();
        // Turns keep_statusbar from its default on to off before the colour is picked; the bar
        // checks below are made in that state.
        click("detail_pref_keep_statusbar");
        ListView colours = listOf("pref_base_color");
        // Colour rows are picked through their radio button, not performItemClick; getView with no
        // recycled view builds row 4 afresh, and the click on its button stores the colour.
        colours.getAdapter().getView(4, null, colours).findViewById(R.id.radioButton).performClick();
        int green = app.getColor(R.color.mikugreen);
        // The stored value is the colour itself, mikugreen, not the row index.
        assertEquals(green, prefs().getInt("base_color", 0));
        // Pausing and resuming makes the list apply the new colour without being rebuilt.
        main.pause().resume();
        assertEquals(green, ((ColorDrawable) main.get().findViewById(R.id.mwconcept_rootview).getBackground()).getColor());
        assertEquals(green, main.get().getWindow().getStatusBarColor());
        assertEquals(green, main.get().getWindow().getNavigationBarColor());
    }

    @Test
    public void noServiceStopsTheServiceAndOffStartsIt() {
        openSettings();
        click(key(R.string.list08));
        // The first click sets noservice and stops the update service, found here by its action
        // string.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals("android.appwidget.action.MIKUWEATHER_UPDATE_WIDGET_SERVICE", stopped.getAction());
        assertTrue(ShadowToast.showedToast("Miku Weather - 服务已经停止运行"));
        assertTrue(prefs().getBoolean("noservice", false));

        click(key(R.string.list08));
        assertFalse(prefs().getBoolean("noservice", true));
        Intent started = shadowOf(app).getNextStartedService();
        // Resolving the started intent through the package manager proves it names
        // MikuMikuRefresh, whatever form the intent takes.
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertEquals(MikuMikuRefresh.class.getName(), service.serviceInfo.name);
        // Cleared so the check below can only pass on a toast from the service's own creation.
        ShadowToast.reset();
        // Robolectric does not run a started service by itself, so it is built from the same
        // intent and created here; destroy ends it with the test.
        ServiceController<MikuMikuRefresh> created = Robolectric.buildService(MikuMikuRefresh.class, started).create();
        assertTrue(ShadowToast.showedToast("Miku Weather - 服务已经启动"));
        created.destroy();
    }

    @Test
    public void backgroundImageIsPickedShownAndDeleted() throws Exception {
        // A real PNG copied from the app's drawables gives the picker a file that decodes to a
        // bitmap; the relative path needs the module folder as working directory.
        File image = File.createTempFile("background", ".png");
        image.deleteOnExit();
        Files.copy(Paths.get("src/main/res/drawable/bg_wdt.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        openSettings();
        click("detail_pref_change_background_image");
        assertTrue(shadowOf(settings.get()).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.READ_EXTERNAL_STORAGE));
        Intent picker = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value and the summary are the plain file path, not the URI string.
        assertEquals(image.getPath(), prefs().getString("background_image_path", ""));
        assertEquals(image.getPath(), screen().findPreference("detail_pref_change_background_image").getSummary());
        main.pause().resume();
        assertTrue(main.get().findViewById(R.id.mwconcept_rootview).getBackground() instanceof BitmapDrawable);
        WeatherDetailViewActivity detail = Robolectric.setupActivity(WeatherDetailViewActivity.class);
        assertTrue(detail.findViewById(R.id.mwconcept_detailview).getBackground() instanceof BitmapDrawable);

        // With an image set, the same preference offers a dialog whose positive button removes it.
        click("detail_pref_change_background_image");
        android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default null would fail here, so the key is kept as an empty string, not removed.
        assertEquals("", prefs().getString("background_image_path", null));
        main.pause().resume();
        assertTrue(main.get().findViewById(R.id.mwconcept_rootview).getBackground() instanceof ColorDrawable);
    }
}
