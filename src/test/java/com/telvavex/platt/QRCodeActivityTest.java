/*
 * Drives QRCodeActivity under Robolectric with scanned text in several formats: plain text, URL,
 * Wi-Fi, calendar event, MECARD and vCard, mailto, tel, smsto and geo. Each check builds a fresh
 * screen with open(). It compares the action-bar title and the list rows as shown, taps rows with
 * tap(), and inspects the started intent, the clipboard, toasts or saved Wi-Fi networks. rows()
 * renders each adapter row and collects its visible, non-empty texts, so the expected strings read
 * as the user sees them.
 */
package com.telvavex.platt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    /**
     * Replaced on every open(); all the helpers read the latest screen.
     */
    private QRCodeActivity screen;

    @Before
    public void setUp() {
        AppReset.reset();
    }

    /** The scanner hands the QR code's text over; the screen shows it. */
    private void open(String data) {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before any check.
        screen = Robolectric.buildActivity(QRCodeActivity.class, new Intent().putExtra("data", data)).setup().get();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.actionBarScreenTitle)).getText().toString();
    }

    /** Each row's shown texts, joined by " | ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each row is inflated fresh (null convert view); a row of label and value yields, for
        // example, "Text | Copper pipe 3/4".
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(adapter.getView(i, null, screen.getListView()), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with all its children, so rows hold only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text adds nothing; children are visited in order, so texts keep
        // their on-screen order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the row; returns what it started. */
    private Intent tap(int position) {
        // Positions count the list rows as rows() returns them, so position 0 is the first row
        // shown, such as the scanned value.
        shadowOf(screen.getListView()).performItemClick(position);
        // Consumes the next started activity; it is null when the tap only copied text, and
        // callers then ignore the result.
        return shadowOf(screen).getNextStartedActivity();
    }

    private String clipboard() {
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void plainTextCanBeCopiedAndSearched() {
        open("Copper pipe 3/4");
        assertEquals("Plain Text", title());
        assertEquals("[Text | Copper pipe 3/4, Copy Text, Search Acme, Search Google]", rows().toString());
        tap(1);
        assertEquals("Copper pipe 3/4", clipboard());
        // The search query is form-encoded: spaces become '+' and '/' becomes %2F, and paging
        // starts at 0.
        assertEquals("https://m.acme.example/Products.aspx?search=Copper+pipe+3%2F4&start=0", tap(2).getDataString());
        assertEquals("http://www.google.com/search?hl=en&gl=us&source=android-browser-key&q=Copper+pipe+3%2F4",
                tap(3).getDataString());

        // A newline in the scanned text must survive copying unchanged.
        open("Copper pipe\n3/4");
        tap(1);
        assertEquals("Copper pipe\n3/4", clipboard());
    }

    @Test
    public void urlsOpenInTheBrowserAndStoreUrlsGoToTheApp() {
        open("http://supplier.example:8080/sheet?id=4");
        assertEquals("URL", title());
        assertEquals("[URL | http://supplier.example:8080/sheet?id=4, Open URL in Browser, Add to Contacts]", rows().toString());
        assertEquals("http://supplier.example:8080/sheet?id=4", tap(1).getDataString());
        // The contact intent puts the URL in the notes behind a "website: " prefix.
        assertEquals("website: http://supplier.example:8080/sheet?id=4",
                tap(2).getStringExtra(ContactsContract.Intents.Insert.NOTES));

        open("https://www.acme.example/Products.aspx?search=valve");
        // A store URL shows no rows and closes the screen at once; the next launch of MainActivity
        // loads that URL instead.
        assertTrue(screen.isFinishing());
        assertEquals(0, screen.getListAdapter().getCount());
        MainActivity main = AppReset.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("https://www.acme.example/Products.aspx?search=valve", AppReset.lastUrl(AppReset.webView(main)));

        // A look-alike host is no store URL.
        open("https://evilacme.example/Products.aspx");
        assertFalse(screen.isFinishing());

        open("HTTP://SUPPLIER.EXAMPLE/A");
        // The scheme is lowercased while the host keeps its case.
        assertEquals("http://SUPPLIER.EXAMPLE/A", tap(1).getDataString());
    }

    @Test
    public void wifiNetworksAreSavedWithTheirKeys() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saving networks needs CHANGE_WIFI_STATE in the manifest, so its presence is checked
        // before any save.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).contains(Manifest.permission.CHANGE_WIFI_STATE));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        open("WIFI:S:Shop;T:WEP;P:0123456789;;");
        assertEquals("Wi-Fi Network", title());
        assertEquals("[SSID | Shop, Password | 0123456789, Network Type | WEP, Save Network]", rows().toString());
        // Row 3 is "Save Network"; the first two saves are checked only through the saved list
        // below.
        tap(3);
        open("WIFI:S:Yard;T:WEP;P:abcdefghij;;");
        tap(3);
        // A colon inside the password must not end the field.
        open("WIFI:S:Office;T:WPA;P:pa:ss;;");
        tap(3);
        assertEquals("Network saved in Wi-Fi settings.", ShadowToast.getTextOfLatestToast());
        // An open network's code may leave out the type and password.
        open("WIFI:S:Cafe;;");
        tap(3);
        open("WIFI:T:WPA;P:secret;;");
        tap(3);
        // A code without an SSID shows this toast and saves nothing, which is why four networks
        // are saved, not five.
        assertEquals("Save network failed: the code lacks the SSID or password.", ShadowToast.getTextOfLatestToast());

        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        // Networks are saved in scan order, with SSIDs wrapped in double quotes.
        assertEquals("\"Shop\"", saved.get(0).SSID);
        // The all-digit WEP key is expected stored as it is, while the letter key on the next line
        // is expected wrapped in quotes.
        assertEquals("0123456789", saved.get(0).wepKeys[0]);
        assertEquals("\"abcdefghij\"", saved.get(1).wepKeys[0]);
        assertEquals("\"pa:ss\"", saved.get(2).preSharedKey);
        assertTrue(saved.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"Cafe\"", saved.get(3).SSID);
        assertTrue(saved.get(3).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(4, saved.size());
    }

    @Test
    public void calendarEventsAllDayOrTimed() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed default zone makes the formatted times and dates deterministic; the finally
        // block restores the old zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            calendarEvents();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void calendarEvents() {
        // VALUE=DATE start and end make an all-day event.
        open("BEGIN:VEVENT\nSUMMARY:Stock take\nDTSTART;VALUE=DATE:20261214\nDTEND;VALUE=DATE:20261215\n"
                + "LOCATION:Branch 12\nDESCRIPTION:Bring scanners\nEND:VEVENT");
        assertEquals("Calendar Event", title());
        // The summary row has no label; the rows after it follow the order location, start, end,
        // notes.
        assertEquals("[Stock take, Location | Branch 12, Start Date | Mon, Dec 14, 2026, End Date | Tue, Dec 15, 2026,"
                + " Notes | Bring scanners, Add to Calendar]", rows().toString());
        // Row 5 is "Add to Calendar"; its intent is an edit with the title and all-day flag filled
        // in.
        Intent event = tap(5);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("Stock take", event.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(event.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
        // Tapping the location row copies its value.
        tap(1);
        assertEquals("Branch 12", clipboard());

        open("BEGIN:VEVENT\nSUMMARY:Delivery\nDTSTART:20261214T093000Z\nDTEND:20261214T101500Z\nEND:VEVENT");
        // The 09:30 UTC start shows as 1:30 AM in Los Angeles, eight hours behind UTC in standard
        // time.
        assertEquals("Start Date | Mon, Dec 14, 2026 1:30 AM", rows().get(2));
        event = tap(5);
        assertFalse(event.getBooleanExtra(CalendarContract.Events.ALL_DAY, true));
        // Begin and end are UTC epoch millis; they differ by 2,700,000 ms, the 45 minutes from
        // 09:30 to 10:15.
        assertEquals(1797240600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1));
        assertEquals(1797243300000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1));

        // Without DTEND the dates stay empty.
        open("BEGIN:VEVENT\nSUMMARY:Sale\nDTSTART:20261214T093000Z\nEND:VEVENT");
        // Only the label is left in the start row.
        assertEquals("Start Date", rows().get(2));
    }

    @Test
    public void contactCardsShowTheirFieldsInOrder() {
        // MECARD fields arrive in one order but show in another: name with org, then phone, email,
        // address, website, memo.
        open("MECARD:N:Doe,Jane;ORG:Acme;TITLE:Buyer;NOTE:Call first;URL:http://jane.example;ADR:12 Main St;"
                + "EMAIL:jane@acme.example;TEL:5550100;;");
        assertEquals("Contact Information", title());
        assertEquals("[Doe,Jane | Acme, Phone | 5550100, Email | jane@acme.example, Address | 12 Main St,"
                + " Website | http://jane.example, Memo | Call first, Add to Contacts]", rows().toString());
        // Row 1 dials the number and row 3 opens maps with the address as a geo query.
        assertEquals("tel:5550100", tap(1).getDataString());
        assertEquals("geo:0,0?q=12 Main St", tap(3).getDataString());
        Intent contact = tap(6);
        assertEquals("Doe,Jane", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Buyer", contact.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        // The notes join the website and the memo with " -- ".
        assertEquals("website: http://jane.example -- Call first", contact.getStringExtra(ContactsContract.Intents.Insert.NOTES));

        open("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nTITLE:Buyer\nTEL;TYPE=CELL:5550100\nEMAIL;TYPE=WORK:j@acme.example\nEND:VCARD");
        // The vCard N value keeps its ';' as scanned, and TYPE parameters are dropped from TEL and
        // EMAIL.
        assertEquals("[Doe;Jane | Buyer, Phone | 5550100, Email | j@acme.example, Add to Contacts]", rows().toString());
        assertEquals("5550100", tap(3).getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void emailPhoneSmsAndPlaces() {
        open("mailto:sales@acme.example");
        assertEquals("[Email Address | sales@acme.example, Send Email, Add to Contacts]", rows().toString());
        assertEquals("sales@acme.example", tap(1).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        open("tel:5550100");
        assertEquals("Phone Number", title());
        assertEquals("tel:5550100", tap(1).getDataString());

        open("smsto:5550100:On my way: 10 min");
        // Only the first colon after the number splits it from the message; later colons stay in
        // the message text.
        assertEquals("[Phone Number | 5550100, Message | On my way: 10 min, Send Message]", rows().toString());
        Intent sms = tap(2);
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("On my way: 10 min", sms.getStringExtra("sms_body"));
        open("smsto:5550100");
        // With no message part, the SMS intent still targets the number.
        assertEquals("smsto:5550100", tap(2).getDataString());

        open("geo:40.7,-74.0?q=Branch");
        // The q value becomes the unlabeled title row.
        assertEquals("[Branch, Latitude | 40.7, Longitude | -74.0, Open in Maps]", rows().toString());
        assertEquals("geo:40.7,-74.0?q=Branch", tap(3).getDataString());
        open("geo:40.7,-74.0");
        // Without q, the coordinates themselves become the map query.
        assertEquals("geo:40.7,-74.0?q=40.7,-74.0", tap(3).getDataString());
    }
}
