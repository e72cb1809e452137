/*
 * Turns one scanned QR payload, passed in the "data" extra, into a list of detail rows and action
 * rows. onCreate sorts the payload into a type by its lower-cased prefix, titles the action bar,
 * and builds a QRListAdapter. The adapter's constructor parses the payload into a key-to-value
 * table and inflates every row up front. Each row view is paired, in the same order, with a
 * QRAction in the activity's listActions, so a tap runs the action at the tapped position. A URL
 * whose host passes isStoreUrl skips the list: it goes to MainActivity.setURL and the activity
 * finishes.
 */
package com.telvavex.platt;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List screen whose rows are fixed when it is created. getType, setupActionBar and the adapter all
 * work from the one type chosen in onCreate.
 */
public class QRCodeActivity extends ListActivity {
	/**
	 * Payload kinds, one for each prefix getType recognizes. TEXT is the fallback for anything
	 * else, and MECARD and VCARD share one row builder.
	 */
	public enum QRType {
		CALEVENT,
		MECARD,
		VCARD,
		EMAIL,
		GEOLOCATION,
		PHONE,
		SMS,
		TEXT,
		URL,
		WIFI
	};
	
	/**
	 * Starts as TEXT and is overwritten once in onCreate, before setupActionBar reads it.
	 */
	private QRType type = QRType.TEXT;
	/**
	 * Row-aligned with the adapter's listViews: index i holds the action for row i. Every create
	 * method adds a view and an action together, so both lists keep the same length;
	 * onListItemClick depends on that.
	 */
	private ArrayList<QRAction> listActions = new ArrayList<QRAction>();
	private QRListAdapter adapter;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code);
		
		// Without extras, data stays the empty string. getType then returns TEXT, and getData
		// turns it into an empty table.
		Bundle extras = getIntent().getExtras();
		String data = "";
		if (extras != null) {
			data = extras.getString("data");
		}
		
		// Determine the type of QR Code
		type = getType(data);
		// setupActionBar switches on the type field, so the assignment above must come first.
		setupActionBar();
		
		// The adapter builds all rows inside its constructor. In the store-URL case it calls
		// finish() there and adds no rows.
		adapter = new QRListAdapter(this, data, type);
		setListAdapter(adapter);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes listActions directly, the same index getView uses into listViews.
		// Header rows hold doNothingAction, so taps on them do nothing.
		listActions.get(position).execute();
	}

	/**
	 * Looks only at the prefix. The payload itself keeps its original case for getData, which
	 * strips prefixes by length rather than by matching text.
	 */
	private QRType getType(String code) {
		String trimmedCode = code.trim().toLowerCase(Locale.US);
		if (trimmedCode.startsWith("begin:vevent"))
			return QRType.CALEVENT;
		else if (trimmedCode.startsWith("begin:vcard"))
			return QRType.VCARD;
		else if (trimmedCode.startsWith("mecard:"))
			return QRType.MECARD;
		else if (trimmedCode.startsWith("mailto:"))
			return QRType.EMAIL;
		else if (trimmedCode.startsWith("geo:"))
			return QRType.GEOLOCATION;
		else if (trimmedCode.startsWith("tel:"))
			return QRType.PHONE;
		else if (trimmedCode.startsWith("smsto:"))
			return QRType.SMS;
		else if (trimmedCode.startsWith("http:"))
			return QRType.URL;
		else if (trimmedCode.startsWith("https:"))
			return QRType.URL;
		else if (trimmedCode.startsWith("wifi:"))
			return QRType.WIFI;
		else
			return QRType.TEXT;
	}
	
	/**
	 * Sets the title from type. The default branch is reached only by an enum value that has no
	 * case of its own here.
	 */
	private void setupActionBar() {
    	View actionBar = findViewById(R.id.qrCodeActionBar);
    	TextView textView = (TextView) actionBar.findViewById(R.id.actionBarScreenTitle);
    	textView.setVisibility(View.VISIBLE);
    	switch(type) {
    	case CALEVENT:
    		textView.setText("Calendar Event");
    		break;
    	case MECARD:
    		textView.setText("Contact Information");
    		break;
    	case VCARD:
    		textView.setText("Contact Information");
    		break;
    	case EMAIL:
    		textView.setText("Email Address");
    		break;
    	case GEOLOCATION:
    		textView.setText("Geo Location");
    		break;
    	case PHONE:
    		textView.setText("Phone Number");
    		break;
    	case SMS:
    		textView.setText("SMS Message");
    		break;
    	case TEXT:
    		textView.setText("Plain Text");
    		break;
    	case URL:
    		textView.setText("URL");
    		break;
    	case WIFI:
    		textView.setText("Wi-Fi Network");
    		break;
    	default:
    		textView.setText("QR Code");
    		break;
    	}
    	
    	// Hide the Cart Button
    	LinearLayout cartButton = (LinearLayout) actionBar.findViewById(R.id.actionBarCartButtonLayout);
    	// INVISIBLE rather than GONE, so the button still takes up its space in the action bar
    	// layout.
    	cartButton.setVisibility(View.INVISIBLE);
    }
	
	/**
	 * Empty. Every action starts its screen with startActivity, not for a result, so nothing
	 * arrives here from them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	/**
	 * Non-recycling adapter: getView returns the views built once in createViews, one per row, and
	 * ignores convertView. It declares Filterable, but getFilter returns null.
	 */
	private class QRListAdapter extends BaseAdapter implements Filterable {
		private Context context;
		private LayoutInflater layoutInflater;
		/**
		 * Prebuilt row views, parallel to the activity's listActions.
		 */
		private ArrayList<View> listViews = new ArrayList<View>();
		/**
		 * Set from the constructor argument. getData callers, createViews and the contact builder
		 * read this copy rather than the activity's field.
		 */
		private QRType type;
		/**
		 * Placeholder action for header rows. A header still needs an entry in listActions so that
		 * the rows after it keep matching positions.
		 */
		private QRAction doNothingAction = new QRAction() {
			public void execute() {}
		};
		
		/**
		 * createViews runs last because it needs layoutInflater, type and context already set.
		 */
		public QRListAdapter(Context context, String data, QRType type) {			
			this.layoutInflater = LayoutInflater.from(context);
			this.type = type;
			this.context = context;
			createViews(data);
		}
		
		/**
		 * Row count comes from listViews alone, so listActions must have at least as many entries
		 * for taps to work.
		 */
		public int getCount() {
			return listViews.size();
		}

		/**
		 * getItem and getItemId carry no data; rows are identified only by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Returns the stored view for position. convertView is ignored, so each row keeps its own
		 * view for the adapter's lifetime.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {	
			return listViews.get(position);
		}
		
		/**
		 * Parses the payload into a key-to-value table. Keys are case-sensitive and trimmed, except
		 * URI schemes, which are kept in lower case, and values are trimmed with backslashes removed.
		 */
		private Hashtable<String, String> getData(String input, QRType type) {
			// Hashtable takes no null keys or values. Both are non-null here because they come
			// from split and trim.
			Hashtable<String, String> table = new Hashtable<String, String>();
			// MECARD and WIFI fields sit on one line separated by ';'; every other type is split
			// into lines. split drops trailing empty strings, so the ";;" that ends a MECARD or
			// WIFI payload leaves no extra entries.
			String[] lines = input.trim().split(type != QRType.MECARD && type != QRType.WIFI ? "\n" : ";");
			int startIndex = 0;
			// endIndex is inclusive, as the loop's <= shows.
			int endIndex = lines.length - 1;
			if (type == QRType.MECARD) {
				// Drops the 7-character "MECARD:" prefix from the first field, whatever its case.
				// For example, "MECARD:N:X;TEL:5;;" leaves "N:X" and "TEL:5".
				lines[0] = lines[0].substring(7, lines[0].length());
			} else	if (type == QRType.WIFI) {
				// Drops the 5-character "WIFI:" prefix. For example, "WIFI:S:Home;T:WPA;P:pw;;"
				// leaves "S:Home", "T:WPA" and "P:pw".
				lines[0] = lines[0].substring(5, lines[0].length());
			} else if (type == QRType.CALEVENT || type == QRType.VCARD) {
				// The first and last lines of a vEvent or vCard are taken to be its BEGIN and END
				// markers, so only the lines between them are read.
				startIndex = 1;
				endIndex--;
			}

			for (int i = startIndex; i <= endIndex; i++) {
				String[] data = lines[i].split(":");
				String key = data[0];
				String value;
				// Plain text has no keys. Its non-empty lines are joined again under "TEXT".
				if (type == QRType.TEXT) {
					// Accumulates the text. For "hi\nx:y", the first line gives "hi" and the
					// second gives "hi\nx", to which the loop below appends ":y".
					value = table.containsKey("TEXT") ? table.get("TEXT") + "\n" + key : key;
					key = "TEXT";
				} else {
					// A non-text line takes the piece after its first ':'. Keys keep any
					// parameters whole, so "DTSTART;VALUE=DATE" stays one key.
					value = data[1];
				}
				// TEXT starts rejoining at piece 1 because its key piece is already in value;
				// other types start at piece 2.
				for (int j = (type == QRType.TEXT ? 1 : 2); j < data.length; j++)
					value += ":" + data[j];
				// Trimming also removes the carriage return left on each line when the payload
				// uses "\r\n" line ends.
				key = key.trim();
				value = value.trim();
				if (type == QRType.EMAIL || type == QRType.GEOLOCATION || type == QRType.PHONE
						|| type == QRType.SMS || type == QRType.URL) {
					// The key is the URI scheme, which may come in any case.
					key = key.toLowerCase(Locale.US);
				}
				
				// A line whose key or value trims to empty is skipped. A repeated key overwrites
				// the earlier value, so only the later of two identical keys is kept. Backslashes
				// are removed only after the emptiness check.
				if (!key.isEmpty() && !value.isEmpty()) {
					table.put(key, value.replace("\\", ""));
				}
			}
			return table;
		}
		
		/**
		 * Parses once, then dispatches on type to a builder that appends row views and their
		 * matching actions.
		 */
		private void createViews(String data) {
			Hashtable<String, String> table = getData(data, type);
			switch(type) {
        	case CALEVENT:
        		createCalendarEventViews(table);
        		break;
        	case MECARD:
        		createContactInformationViews(table);
        		break;
        	case VCARD:
        		createContactInformationViews(table);
        		break;
        	case EMAIL:
        		createEmailAddressViews(table);
        		break;
        	case GEOLOCATION:
        		createGeoLocationViews(table);
        		break;
        	case PHONE:
        		createPhoneNumberViews(table);
        		break;
        	case SMS:
        		createSMSViews(table);
        		break;
        	case TEXT:
        		createPlainTextViews(table);
        		break;
        	case URL:
        		// The URL is checked against the raw payload, before any of the parsed table is
        		// used. A match hands the payload to MainActivity.setURL and finishes, leaving
        		// this adapter with no rows.
        		if (isStoreUrl(data)) {
        			MainActivity.setURL(data);
        			finish();
        			break;
        		}
        		createURLViews(table);
        		break;
        	case WIFI:
        		createWIFIViews(table);
        		break;
        	}
		}
		
		/**
		 * Creates Email Address Views
		 */
		private void createEmailAddressViews(Hashtable<String, String> table) {
			final String emailAddress = table.get("mailto");
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// Address Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Email Address");
			qrDataTextView.setText(emailAddress);
			View addressDataCell = linearLayout;
			
			// Send Email Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Send Email");
			View sendEmailActionCell = linearLayout;
			
			// Add to Contacts Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Add to Contacts");
			View addContactActionCell = linearLayout;
			
			// Send Email Action
			QRAction sendEmailAction = new QRAction() {	
				public void execute() {
					try {
						// Create Email Intent
						Intent i = new Intent(Intent.ACTION_SEND);
						// ACTION_SEND with text/plain and the address in EXTRA_EMAIL lets the user
						// pick a sending app. A failure to start one, such as no app for the
						// intent, is shown as a short toast.
						i.setType("text/plain");
						i.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] {emailAddress});
						startActivity(i);
					} catch (Exception e) {
						Toast.makeText(context, "Send email failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Add Contact Action
			QRAction addContactAction = new QRAction() {	
				public void execute() {
					// Opens the system's contact insert screen with the email filled in; the user
					// still saves the contact there.
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress);
					startActivity(intent);
				}
			};
			
			// Assign
			listViews.add(addressDataCell);
			// The address row and the Send Email row both run sendEmailAction.
			listActions.add(sendEmailAction);
			
			listViews.add(sendEmailActionCell);
			listActions.add(sendEmailAction);
			listViews.add(addContactActionCell);
			listActions.add(addContactAction);
		}
		
		/**
		 * Creates GeoLocation Views
		 */
		private void createGeoLocationViews(Hashtable<String, String> table) {
			// Holds everything after "geo:", for example "40.7,-74.0?q=Pier". The steps below
			// split it into latitude 40.7, longitude -74.0 and title Pier.
			String geoString = table.get("geo");
			String[] geoArray = geoString.split("\\?"); // Split `q=<label>` from coordinate list
			// The title is the text after the first '=' of the query part; without a '?' it is
			// empty.
			String locationTitle = geoArray.length > 1 ? geoArray[1].split("=")[1] : "";
			// Only the first two comma-separated values are used, so a third value such as an
			// altitude is ignored.
			geoArray = geoArray[0].split(",");
			final String finalLatitude = geoArray[0]; // lat
			final String finalLongitude = geoArray[1]; // long
			final String finalLocationTitle;
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;

			// Header
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_header_title_only_cell, null);
			TextView titleTextView = (TextView) linearLayout.findViewById(R.id.titleTextView);
			titleTextView.setText(locationTitle);
			View headerCell = linearLayout;
			
			// Latitude Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Latitude");
			qrDataTextView.setText(finalLatitude);
			View latitudeDataCell = linearLayout;
			
			// Longitude Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Longitude");
			qrDataTextView.setText(finalLongitude);
			View longitudeDataCell = linearLayout;
			
			// Open in Maps Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Open in Maps");
			View openInMapsActionCell = linearLayout;
			
			// Resolve `finalLocationTitle` title
			if (locationTitle.contentEquals("")) {
				// With no label, the maps query becomes the coordinates themselves, as in
				// "40.7,-74.0".
				finalLocationTitle = finalLatitude + "," + finalLongitude;
			} else {
				finalLocationTitle = locationTitle;
			}
			
			// Copy Latitude Action
			QRAction copyLatitudeAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    // CLIPBOARD_SERVICE returns the content ClipboardManager, which extends
					    // the older android.text class, so this cast holds. The older setText call
					    // is why the deprecation warning is suppressed; the other copy actions use
					    // the same pattern.
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(finalLatitude);
						Toast.makeText(context, "\"" + finalLatitude + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy latitude failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Longitude Action
			QRAction copyLongitudeAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(finalLongitude);
						Toast.makeText(context, "\"" + finalLongitude + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy logitude failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Open in Maps Action
			QRAction openInMapsAction = new QRAction() {	
				public void execute() {
					try {
						// Rebuilds a geo URI from the parsed parts, for example
						// "geo:40.7,-74.0?q=Pier".
						String uri = String.format("geo:%s,%s?q=%s", finalLatitude, finalLongitude, finalLocationTitle);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						context.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Open address in maps failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Assign
			listViews.add(headerCell);
			// Header row first with doNothingAction, then latitude, longitude and maps rows.
			// Tapping a coordinate row copies that coordinate.
			listActions.add(doNothingAction);
			
			listViews.add(latitudeDataCell);
			listActions.add(copyLatitudeAction);
			listViews.add(longitudeDataCell);
			listActions.add(copyLongitudeAction);
			listViews.add(openInMapsActionCell);
			listActions.add(openInMapsAction);
		}
		
		/**
		 * Creates Phone Number Views
		 */
		private void createPhoneNumberViews(Hashtable<String, String> table) {
			// Everything after "tel:", stored under the scheme key that getData lower-cased.
			final String phoneNumber = table.get("tel");
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// Number Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Phone Number");
			qrDataTextView.setText(phoneNumber);
			View numberDataCell = linearLayout;
			
			// Dial Number Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Dial Phone Number");
			View dialNumberActionCell = linearLayout;
			
			// Add Contact Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Create New Contact");
			View addContactActionCell = linearLayout;
			
			// Dial Number Action
			QRAction dialNumberAction = new QRAction() {	
				public void execute() {
					try {
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Call Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Add Contact Action
			QRAction addContactAction = new QRAction() {	
				public void execute() {
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
					startActivity(intent);
				}
			};
			
			// Assign
			listViews.add(numberDataCell);
			// The number row and the Dial row share dialNumberAction.
			listActions.add(dialNumberAction);
			listViews.add(dialNumberActionCell);
			listActions.add(dialNumberAction);
			listViews.add(addContactActionCell);
			listActions.add(addContactAction);
		}
		
		/**
		 * Creates SMS to Views
		 */
		private void createSMSViews(Hashtable<String, String> table) {
			String smsTo = table.get("smsto");
			String splitter = ":";
			// The "smsto" value holds "number:message", the remainder left after getData split at
			// the first ':'. For example, "smsto:555:hi" gives the number 555 and the message hi.
			// A number without a message gets an empty message.
			if (!smsTo.contains(splitter)) {
				smsTo += splitter;
			}
			// Both substrings use the first ':', so the message may itself contain colons:
			// "555:a:b" gives number 555 and message "a:b".
			final String finalNumber = smsTo.substring(0, smsTo.indexOf(splitter));
			final String finalMessage = smsTo.substring(smsTo.indexOf(splitter) + 1);
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// Number Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Phone Number");
			qrDataTextView.setText(finalNumber);
			View numberDataCell = linearLayout;
			
			// Message Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Message");
			qrDataTextView.setText(finalMessage);
			View messageDataCell = linearLayout;
			
			// Send SMS Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Send Message");
			View sendSMSActionCell = linearLayout;
			
			// Copy Number Action
			QRAction copyNumberAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(finalNumber);
						Toast.makeText(context, "\"" + finalNumber + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy phone number failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Message Action
			QRAction copyMessageAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(finalMessage);
						Toast.makeText(context, "\"" + finalMessage + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy message failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Send SMS Action
			QRAction sendSMSAction = new QRAction() {	
				public void execute() {
					// The number goes in the smsto URI, while the message travels in the
					// "sms_body" extra.
					Uri smsUri = Uri.parse("smsto:" + finalNumber);
					Intent smsToIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
					smsToIntent.putExtra("sms_body", finalMessage);
					startActivity(smsToIntent);
				}
			};
			
			// Assign
			listViews.add(numberDataCell);
			// The two data rows copy their values; only the last row sends the message.
			listActions.add(copyNumberAction);
			listViews.add(messageDataCell);
			listActions.add(copyMessageAction);
			listViews.add(sendSMSActionCell);
			listActions.add(sendSMSAction);
		}
		
		/**
		 * Creates Plain Text Views
		 */
		private void createPlainTextViews(Hashtable<String, String> table) {
			// Holds the non-empty lines of the text.
			final String text = table.get("TEXT");
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;

			// Text Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Text");
			// text is null when getData stored nothing, as for an empty payload.
			qrDataTextView.setText(text);
			View textDataCell = linearLayout;

			// Copy Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Copy Text");
			View copyTextCell = linearLayout;
			
			// Store Search Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Search Acme");
			View plattSearchActionCell = linearLayout;
			
			// Search Google Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Search Google");
			View googleSearchActionCell = linearLayout;
			
			// Copy Text Action
			QRAction copyTextAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(text);
						Toast.makeText(context, "\"" + text + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy memo failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Store Search Action
			QRAction plattSearchAction = new QRAction() {	
				public void execute() {
					try {
		                // URLEncoder uses form encoding, so "red wire" becomes "red+wire". The
		                // search path is appended to a prefix read from string resources.
		                String uri = getString(R.string.store_url_prefix) + "Products.aspx?search=" + URLEncoder.encode(text,"UTF-8") + "&start=0";
		                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		                startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Search Acme failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Search Google Action
			QRAction googleSearchAction = new QRAction() {	
				public void execute() {
					try {
			            String google = "http://www.google.com/search?hl=en&gl=us&source=android-browser-key&q=";
			            // The same form encoding applies here, so spaces in the query become '+'.
			            String search = URLEncoder.encode(text,"UTF-8");
		                String uri = google + search;
		                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		                startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Search Google failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Assign
			listViews.add(textDataCell);
			// The text row and the Copy Text row share copyTextAction.
			listActions.add(copyTextAction);
			listViews.add(copyTextCell);
			listActions.add(copyTextAction);
			listViews.add(plattSearchActionCell);
			listActions.add(plattSearchAction);
			listViews.add(googleSearchActionCell);
			listActions.add(googleSearchAction);
		}
		
		/**
		 * Creates URL Views
		 */
		private void createURLViews(Hashtable<String, String> table) {
			// The scheme is the table key, the rest of the URL its value
			String scheme = table.containsKey("https") ? "https" : "http";
			final String finalUrl = scheme + ":" + table.get(scheme);
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// URL Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("URL");
			qrDataTextView.setText(finalUrl);
			View urlDataCell = linearLayout;
			
			// Open Website Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Open URL in Browser");
			View openWebsiteActionCell = linearLayout;
			
			// Add to Contacts Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Add to Contacts");
			View addContactActionCell = linearLayout;
			
			// Open Website Action
			QRAction openWebsiteAction = new QRAction() {	
				public void execute() {
					try {
			        	// Any failure to start ACTION_VIEW, such as no app to handle the URL, is
			        	// shown as a toast.
			        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
			        	startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Open address in Browser failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Add Contact Action
			QRAction addContactAction = new QRAction() {	
				public void execute() {
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					// The contact receives the URL only as a note prefixed "website: ".
					intent.putExtra(ContactsContract.Intents.Insert.NOTES, "website: " + finalUrl);
					startActivity(intent);
				}
			};
			
			// Assign
			listViews.add(urlDataCell);
			listActions.add(openWebsiteAction);
			listViews.add(openWebsiteActionCell);
			listActions.add(openWebsiteAction);
			listViews.add(addContactActionCell);
			listActions.add(addContactAction);
			
		}
		
		/**
		 * Decides whether a URL belongs to the domain this app opens itself. Uri.parse leaves
		 * authority and host null for a string without "//", so such input returns false.
		 */
		private boolean isStoreUrl(String url) {
			Uri uri = Uri.parse(url.trim());
			String authority = uri.getAuthority();
			String host = uri.getHost();
			// An authority that contains a backslash is rejected outright, whatever host parsing
			// made of it.
			if (authority == null || host == null || authority.indexOf('\\') >= 0) {
				return false;
			}
			host = host.toLowerCase(Locale.US);
			// Matches the exact host or any subdomain of it. The dot in the suffix means a host
			// that only ends in the same letters, with something other than a dot before them,
			// does not match.
			return host.equals("acme.example") || host.endsWith(".acme.example");
		}
		
		/**
		 * Tells whether a WEP key is to be stored unquoted as hex rather than quoted as text. A
		 * null key gives false.
		 */
		private boolean isHexWepKey(String wepKey) {
			if (wepKey == null) {
				return false;
			}

			final int len = wepKey.length();

			// WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
			if (len != 10 && len != 26 && len != 58) {
				return false;
			}

			for (int i = 0; i < len; i++) {
				char c = wepKey.charAt(i);
				// Either case of a to f is accepted. Any other character, such as g or a space,
				// means the key is treated as text.
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
						|| (c >= 'A' && c <= 'F')) {
					continue;
				}
				return false;
			}

			return true;
		}
		
		/**
		 * Creates WIFI Views
		 */
		private void createWIFIViews(Hashtable<String, String> table) {
			// WIFI fields use the single-letter keys S (SSID), P (password) and T (type). Any of
			// them may be null if the payload omits it; a missing type means an open network.
			final String ssid = table.get("S");
			final String password = table.get("P");
			final String networkType = table.get("T");
			// Computed when the rows are built; a null password yields false.
			Boolean isHexWep = isHexWepKey(password);
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// SSID Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("SSID");
			qrDataTextView.setText(ssid);
			View ssidDataCell = linearLayout;
			
			// Password Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Password");
			qrDataTextView.setText(password);
			View passwordDataCell = linearLayout;

			// Network Type Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Network Type");
			qrDataTextView.setText(networkType);
			View typeDataCell = linearLayout;

			// Save Network Action Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Save Network");
			View saveNetworkActionCell = linearLayout;
			
			// Save Network to Phone Action
			QRAction saveNetworkAction = new QRAction() {
				public void execute() {
					// An open network may leave out its type and password; without its SSID, or a
					// secured network without its password, a network cannot be saved.
					boolean open = networkType == null || networkType.contentEquals("nopass");
					// Guards the quoting below, which would fail on a null SSID or password. An
					// open network goes ahead even without a password.
					if (ssid == null || (!open && password == null)) {
						Toast.makeText(context, "Save network failed: the code lacks the SSID or password.", Toast.LENGTH_SHORT).show();
						return;
					}
					WifiConfiguration wifiConfig = new WifiConfiguration();
					// WifiConfiguration takes a text SSID wrapped in double quotes; an unquoted
					// value is read as hex.
					wifiConfig.SSID = "\"".concat(ssid).concat("\"");
					// The network is added disabled with priority 40, and enableNetwork below
					// switches it on.
					wifiConfig.status = WifiConfiguration.Status.DISABLED;
					wifiConfig.priority = 40;
					
					// Open networks use key management NONE with no key set, while the protocol
					// and cipher sets are listed broadly.
					if (open) {
						  wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						  wifiConfig.allowedAuthAlgorithms.clear();
						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					} else if (networkType.contentEquals("WEP")) {
						  wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					    
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					    
						  wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						  wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						  
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
						  
						  // A hex key goes in unquoted and a text key in double quotes, which is
						  // how WifiConfiguration tells the two apart. Only slot 0 is filled, and
						  // it is also the transmit key.
						  if (isHexWep) {
							  wifiConfig.wepKeys[0] = password;
						  } else {
							  wifiConfig.wepKeys[0] = "\"".concat(password).concat("\"");
						  }

						  wifiConfig.wepTxKeyIndex = 0;
					} else if (networkType.contentEquals("WPA")) {
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						  wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					    
						  wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					    
						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						  wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						  
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						  wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					    
						  // The WPA passphrase is also quoted, which marks it as text rather than
						  // a hex key.
						  wifiConfig.preSharedKey = "\"".concat(password).concat("\"");
					  }

					WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
					// addNetwork returns -1 when the system does not accept the configuration, and
					// then no message is shown. Otherwise enableNetwork with true asks the system
					// to connect to the new network.
					int netId = wifiManager.addNetwork(wifiConfig);
					if(netId != -1){
						wifiManager.enableNetwork(netId, true);
						Toast.makeText(context, "Network saved in Wi-Fi settings.", Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy SSID Action
			QRAction copySSIDAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = 
					    	(android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(ssid);
						Toast.makeText(context, "\"" + ssid + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy SSID failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Password Action
			QRAction copyPasswordAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = 
					    	(android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(password);
						Toast.makeText(context, "\"" + password + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy password failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Network Type Action
			QRAction copyTypeAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = 
					    	(android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(networkType);
						Toast.makeText(context, "\"" + networkType + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy Network Type failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Assign
			listViews.add(ssidDataCell);
			// Each data row copies its value, and the last row saves the network.
			listActions.add(copySSIDAction);
			listViews.add(passwordDataCell);
			listActions.add(copyPasswordAction);
			listViews.add(typeDataCell);
			listActions.add(copyTypeAction);
			listViews.add(saveNetworkActionCell);
			listActions.add(saveNetworkAction);
		}
		
		/**
		 * Creates Calendar Event Views
		 */
		@SuppressWarnings ("deprecation")
		private void createCalendarEventViews(Hashtable<String, String> table) {
			// allDay has to be settled before parsing because it picks both the date format and
			// whether UTC is applied.
			Boolean allDay = false;
			final Boolean finalAllDay; // create two vars because we need them final
			final String title = table.get("SUMMARY");
			final String description = table.get("DESCRIPTION");
			final String location = table.get("LOCATION");
			Date startDate;
			Date endDate;
			final Date finalStartDate;
			final Date finalEndDate;
			View linearLayout;
			TextView qrTitleTextView;
			TextView qrDataTextView;
			
			// Determine if event is all-day
			String dateFormatString;
			String startDateString = table.get("DTSTART");
			String endDateString = table.get("DTEND");
			// If either timed key is missing, the date-only keys are used instead; getData kept
			// those whole, with their ";VALUE=DATE" parameter.
			if (startDateString == null || endDateString == null) {
				allDay = true;
				startDateString = table.get("DTSTART;VALUE=DATE");
				endDateString = table.get("DTEND;VALUE=DATE");
				// Date-only values are eight digits of year, month and day. With no zone set, they
				// parse as midnight in the device's default zone.
				dateFormatString = "yyyyMMdd";
			} else {
				// Timed values must be UTC in the basic ISO form, such as 20240101T093000Z. The
				// quoted 'Z' is matched literally, so the format's zone is set to UTC below.
				dateFormatString = "yyyyMMdd'T'HHmmss'Z'";
			}
			finalAllDay = allDay;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString, Locale.US);
			if (!allDay) {
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			// Obtain start/end DateTime objects
			try {
				// parse(null) also throws, so a missing date key lands in this catch too.
				startDate = simpleDateFormat.parse(startDateString);
			} catch (Exception e) { 
				Toast.makeText(context, "Error reading calendar event: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				// A date that fails to parse becomes null, after a toast, and its row stays empty.
				startDate = null;
			}
			try {
				endDate = simpleDateFormat.parse(endDateString);
			} catch (Exception e) { 
				Toast.makeText(context, "Error reading calendar event: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				endDate = null;
			}
			finalStartDate = startDate;
			finalEndDate = endDate;
			
			// Header
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_header_title_only_cell, null);
			TextView titleTextView = (TextView) linearLayout.findViewById(R.id.titleTextView);
			titleTextView.setText(title);
			View headerCell = linearLayout;
			
			// Location Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Location");
			qrDataTextView.setText(location);
			View locationDataCell = linearLayout;
			
			// Start Date Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Start Date");
			View startDateDataCell = linearLayout;
			
			// End Date Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("End Date");
			View endDateDataCell = linearLayout;

			// The display formats use the device's default zone, so a UTC start is shown in local
			// time; all-day dates leave out the time.
			if (finalAllDay) {
				SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
				qrDataTextView = (TextView) startDateDataCell.findViewById(R.id.qrDataTextView);
				qrDataTextView.setText(startDate == null ? "" : df.format(startDate));
				qrDataTextView = (TextView) endDateDataCell.findViewById(R.id.qrDataTextView);
				qrDataTextView.setText(endDate == null ? "" : df.format(endDate));
			} else {
				SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
				qrDataTextView = (TextView) startDateDataCell.findViewById(R.id.qrDataTextView);
				qrDataTextView.setText(startDate == null ? "" : df.format(startDate));
				qrDataTextView = (TextView) endDateDataCell.findViewById(R.id.qrDataTextView);
				qrDataTextView.setText(endDate == null ? "" : df.format(endDate));
			}

			// Add Notes Information Cell
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
			qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
			qrTitleTextView.setText("Notes");
			qrDataTextView.setText(description);
			View notesCell = linearLayout;
			
			// Add to Calendar
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Add to Calendar");
			View calendarCell = linearLayout;

			// Add to Calendar
			QRAction addCalendarAction = new QRAction() {
				public void execute() {
					try {
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						// Title, location and description are null when the event lacks those
						// keys, and they are passed on as they are.
						intent.putExtra(Events.TITLE, title);
						intent.putExtra(Events.EVENT_LOCATION, location);
						intent.putExtra(Events.DESCRIPTION, description);
						intent.putExtra(Events.ALL_DAY, finalAllDay);
						// Calendar extras take epoch milliseconds. If a date failed to parse,
						// getTime throws inside the try, and the catch shows the message as a long
						// toast instead of opening the editor.
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, finalStartDate.getTime());
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, finalEndDate.getTime());
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};
			
			// Copy Location Action
			QRAction copyLocationAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(location);
						Toast.makeText(context, "\"" + location + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy location failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Start Date Action
			QRAction copyStartDateAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                // Date.toString gives its own default-zone form, which differs from the
		                // text shown in the row.
		                clipboard.setText(finalStartDate.toString());
						Toast.makeText(context, "\"" + finalStartDate.toString() + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy start date failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy End Date Action
			QRAction copyEndDateAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(finalEndDate.toString());
						Toast.makeText(context, "\"" + finalEndDate.toString() + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy end date failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Copy Notes Action
			QRAction copyNotesAction = new QRAction() {	
				@SuppressWarnings ("deprecation")
				public void execute() {
					try {
					    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		                clipboard.setText(description);
						Toast.makeText(context, "\"" + description + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Copy notes failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Assign
			listViews.add(headerCell);
			// Header row with no action, then location, start, end and notes rows that copy their
			// values, then the calendar row.
			listActions.add(doNothingAction);

			listViews.add(locationDataCell);
			listActions.add(copyLocationAction);
			listViews.add(startDateDataCell);
			listActions.add(copyStartDateAction);
			listViews.add(endDateDataCell);
			listActions.add(copyEndDateAction);
			listViews.add(notesCell);
			listActions.add(copyNotesAction);
			listViews.add(calendarCell);
			listActions.add(addCalendarAction);
		}
		
		/**
		 * Creates Contact Information Views
		 */
		private void createContactInformationViews(Hashtable<String, String> table) {
			View linearLayout;
			TextView qrDataTextView;
			
			// Header
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_header_cell, null);
			TextView nameTextView = (TextView) linearLayout.findViewById(R.id.qrDataNameTextView);
			TextView jobTitleTextView = (TextView) linearLayout.findViewById(R.id.qrTitleTextView);
			TextView companyTextView = (TextView) linearLayout.findViewById(R.id.qrOrganizationTextView);
			// Title and company stay hidden until a matching key is seen.
			jobTitleTextView.setVisibility(View.INVISIBLE);
			companyTextView.setVisibility(View.INVISIBLE);
			View headerCell = linearLayout;
			
			// Variables for contact object
			String finalName = "";
			String finalCompany = "";
			String finalTitle = "";
			String finalPhone = "";
			String finalEmail = "";
			String finalAddress = "";
			String finalWebsite = "";
			String finalMemo = "";
			
			// Data for contact cells
			View dataCell;
			// Hashtable enumeration does not follow payload order, so cells are collected here and
			// added below in a fixed order.
			Enumeration<String> enums = table.keys();
			View phoneCell = null;
			View emailCell = null;
			View addressCell = null;
			View websiteCell = null;
			View memoCell = null;

			// Fill in Contact Info
			while (enums.hasMoreElements()) {
				String key = enums.nextElement();
				String value = table.get(key);
				// vCard keys may carry parameters, as in "TEL;TYPE=CELL": the name before them counts.
				key = key.split(";")[0];

				// A cell is inflated for every key, even for keys that match none of the branches
				// below, such as FN; those cells are dropped.
				linearLayout = layoutInflater.inflate(R.layout.qr_code_list_data_cell, null);
				TextView qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrDataTitleTextView);
				qrDataTextView = (TextView) linearLayout.findViewById(R.id.qrDataTextView);
				dataCell = linearLayout;
				qrDataTextView.setText(value);
				
				// Name, company and title go into the header rather than into rows of their own.
				if (key.contentEquals("N")) {
					nameTextView.setText(value);
					finalName = value;
					continue;
				}
				
				if (key.contentEquals("ORG")) {
					companyTextView.setVisibility(View.VISIBLE);
					companyTextView.setText(value);
					finalCompany = value;
					continue;
				}
				
				if (key.contentEquals("TITLE")) {
					// For MECARD the title text is set but the view stays hidden; the text still
					// counts in the header check below.
					if (type != QRType.MECARD) {
						jobTitleTextView.setVisibility(View.VISIBLE);
					}
					jobTitleTextView.setText(value);
					finalTitle = value;
					continue;
				}
				
				// When two keys reduce to the same name, as "TEL;TYPE=CELL" and "TEL;TYPE=WORK"
				// do, the one enumerated last replaces the earlier cell and value.
				if (key.contentEquals("TEL")) {
					qrTitleTextView.setText("Phone");
					finalPhone = value;
					phoneCell = dataCell;
					continue;
				}
				
				if (key.contentEquals("URL")) {
					qrTitleTextView.setText("Website");
					finalWebsite = value;
	                websiteCell = dataCell;
					continue;
				}
				
				if (key.contentEquals("EMAIL")) {
					qrTitleTextView.setText("Email");
					finalEmail = value;
	                emailCell = dataCell;
					continue;
				}

				if (key.contentEquals("ADR")) {
					qrTitleTextView.setText("Address");
					finalAddress = value;
	                addressCell = dataCell;
					continue;
				}
				
				if (key.contentEquals("NOTE")) {
					qrTitleTextView.setText("Memo");
					finalMemo = value;
	                memoCell = dataCell;
					continue;
				}
			}
			
			// Add Cells in Order
			
			// Add header cell
			if (nameTextView.getText().length() > 0 || 
					companyTextView.getText().length() > 0 || 
					jobTitleTextView.getText().length() > 0) {
				// The header is added only when name, company or title has text, so a contact with
				// none of them starts at its first data row.
				listViews.add(headerCell);
				listActions.add(doNothingAction);
			}
			
			// Add phone cell
			if (phoneCell != null) {
				// Each optional cell is added with its action in the same step, which keeps
				// listViews and listActions aligned.
				listViews.add(phoneCell);
				final String contactPhone = finalPhone;
				QRAction dialNumberAction = new QRAction() {	
					public void execute() {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + contactPhone));
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(context, "Call Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				};
				listActions.add(dialNumberAction);
			}
			
			// Add email cell
			if (emailCell != null) {
				listViews.add(emailCell);
				final String contactEmail = finalEmail;
				QRAction sendEmailToAction = new QRAction() {	
					public void execute() {
						try {
							// Create Email Intent
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] {contactEmail});
							startActivity(i);
						} catch (Exception e) {
							Toast.makeText(context, "Send email failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				};
				listActions.add(sendEmailToAction);
			}
			
			// Add address cell
			if (addressCell != null) {
				listViews.add(addressCell);
				final String contactAddress = finalAddress;
				QRAction openInMapsAction = new QRAction() {	
					public void execute() {
						try {
							// geo:0,0 with a q parameter asks the maps app to search for the
							// address text rather than show a fixed point.
							String intent = String.format("geo:0,0?q=%s", contactAddress);
							Intent addressIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent));
							context.startActivity(addressIntent);
						} catch (Exception e) {
							Toast.makeText(context, "Open address in maps failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				};
				listActions.add(openInMapsAction);
			}
			
			// Add website cell
			if (websiteCell != null) {
				listViews.add(websiteCell);
				final String contactWebsite = finalWebsite;
				QRAction openWebsiteAction = new QRAction() {	
					public void execute() {
						try {
				        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactWebsite));
				        	startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(context, "Open address in Browser failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				};
				listActions.add(openWebsiteAction);
			}
			
			// Add memo cell
			if (memoCell != null) {
				listViews.add(memoCell);
				final String contactMemo = finalMemo;
				QRAction copyMessageAction = new QRAction() {	
					@SuppressWarnings ("deprecation")
					public void execute() {
						try {
						    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			                clipboard.setText(contactMemo);
							Toast.makeText(context, "\"" + contactMemo + "\" copied to clipboard", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(context, "Copy memo failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				};
				listActions.add(copyMessageAction);
			}
			
			// Finals for the insert action. A field that never appeared stays an empty string
			// rather than null.
			final String contactName = finalName;
			final String contactPhone = finalPhone;
			final String contactCompany = finalCompany;
			final String contactEmail = finalEmail;
			final String contactTitle = finalTitle;
			final String contactAddress = finalAddress;
			final String contactWebsite = finalWebsite;
			final String contactMemo = finalMemo;

			// Add to Contacts Option
			QRAction addContactAction = new QRAction() {	
				public void execute() {
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone);
					intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactCompany);
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactEmail);
					intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactTitle);
					intent.putExtra(ContactsContract.Intents.Insert.POSTAL, contactAddress);
					// Website and memo share the notes field; with neither present the note reads
					// "website:  -- ".
					intent.putExtra(ContactsContract.Intents.Insert.NOTES, "website: " + contactWebsite + " -- " + contactMemo);
					startActivity(intent);
				}
			};
			linearLayout = layoutInflater.inflate(R.layout.qr_code_list_action_cell, null);
			TextView qrTitleTextView = (TextView) linearLayout.findViewById(R.id.qrActionTitleTextView);
			qrTitleTextView.setText("Add to Contacts");
			// Add to Contacts is always the last row, whatever fields the contact has.
			listViews.add(linearLayout);
			listActions.add(addContactAction);
		}

		/**
		 * The adapter declares filtering, but returns no Filter.
		 */
		public Filter getFilter() {
			return null;
		}
		
	}
	
	/**
	 * One handler for each row. onListItemClick calls execute for the tapped position, on the
	 * thread that delivers the click.
	 */
	public interface QRAction {
		public void execute();
	}

}
