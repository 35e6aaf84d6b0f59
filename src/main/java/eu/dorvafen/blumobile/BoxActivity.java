/*
 * Shows a grid of sensor boxes built from an XML device list that is fetched from a server once a
 * minute. Stored settings build the request URL. initView attaches the layout for the current
 * orientation and reschedules a timer whose task starts a DownloadXML task on the main thread.
 * That task parses the response in the background into the static nodelist, then hands it to
 * generateBox. generateBox filters each element on a worker thread and posts CreateBox runnables
 * back to the UI thread, which add a new BoxItemView or update the one already tagged with the
 * same id.
 */
package eu.dorvafen.blumobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BoxActivity extends Activity {
	final DateFormat df = new DateFormat();
	/**
	 * Display density truncated to an int by the cast in onCreate (2.625 becomes 2), used to scale
	 * the 60-unit margins in box sizing.
	 */
	static int dp = 0;

	private View myLandscapeView;
	private View myPortraitView;

	String loginText = null;
	String passwordText = null;
	String carPlateText = null;
	String organizationText = null;
	private boolean showNotActive;
	private LinearLayout bluBar;

	/**
	 * Written on the background thread in doInBackground and read in onPostExecute; holds the most
	 * recent successful download until the next one replaces it.
	 */
	static NodeList nodelist;
	NodeList nodelist2;

	static ProgressDialog pDialog;
	String url;

	final Handler handler = new Handler();
	final Timer timer = new Timer();

	TimerTask doAsynchronousTask;

	/**
	 * Defaults only; onChangeOrientation overwrites the box sizes from the display metrics.
	 */
	static float screenHeight, screenWidth, boxHeight = 150.0F, boxWidth = 426.0F;

	GridLayout mainGrid;

	Button pdfButton;
	Button settingsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pDialog = new ProgressDialog(this);
		pDialog.setTitle("Loading data from Bluconsole");
		pDialog.setMessage("Loading...");

		dp = (int) (getResources().getDisplayMetrics().density);

		// Both layouts are inflated once and reused, so each orientation keeps its own grid and
		// boxes between switches.
		myLandscapeView = getLayoutInflater().inflate(R.layout.activity_mesurments_landscape, null);
		myPortraitView = getLayoutInflater().inflate(R.layout.activity_mesurments_portrait, null);

		// get global settings
		getGlobalSettings();

		// The task must exist before onChangeOrientation runs, because initView cancels it before
		// scheduling a new one.
		doAsynchronousTask = downloadTask();

		int orientation = getResources().getConfiguration().orientation;
		onChangeOrientation(orientation);
	}

	// url-encode a query parameter value
	private static String encode(String value) {
		// A missing login or password is sent as the literal text null rather than being left out
		// of the query.
		if (value == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this unencoded fallback is not reached in practice.
			return value;
		}
	}

	// get global settings
	private void getGlobalSettings() {
		SharedPreferences settings = getSharedPreferences("bluMobilePrefsFile", 0);

		loginText = settings.getString("login", null);
		passwordText = settings.getString("password", null);
		organizationText = settings.getString("organization", null);
		showNotActive = settings.getBoolean("showNotActive", false);
		carPlateText = settings.getString("carPlate", null);

		// Example: carPlate "#ab12" becomes hubIds=AB12, because substring(1) drops the first
		// character after uppercasing, while "ab 12" becomes hubVrns=AB+12.
		url = settings.getString("server", "https://restservice1.bluconsole.com") + "/bluconsolerest/1.0/resources/devices?uname=" + encode(loginText) + "&upass=" + encode(passwordText);
		if(carPlateText != null && !carPlateText.isEmpty()) {
			if (carPlateText.contains("#")) {
				url = url + "&hubIds=" + encode(carPlateText.toUpperCase().substring(1));
			} else {
				url = url + "&hubVrns=" + encode(carPlateText.toUpperCase());
			}
		}
	}

	// timer
	private TimerTask downloadTask() {
		// run executes on the Timer thread, so it posts to the handler, which was created on the
		// main thread, so that execute and the dialog shown in onPreExecute run on the main
		// thread.
		TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // load data from xml file
							synchronized (this) {
								new DownloadXML().execute(url);
							}
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
		return doAsynchronousTask;
	}

	// set view
	private void initView(View view){
		setContentView(view);

		// set main grid
		mainGrid = (GridLayout) view.findViewById(R.id.mainGrid);
		bluBar = (LinearLayout) view.findViewById(R.id.bar);

		// A TimerTask cannot be scheduled again once scheduled or cancelled, so a fresh one is
		// built; it runs immediately and then every 60,000 ms.
		doAsynchronousTask.cancel();
		doAsynchronousTask = downloadTask();
		timer.schedule(doAsynchronousTask, 0, 60 * 1000);

		pdfButton = (Button) view.findViewById(R.id.pdfButton);
		settingsButton = (Button) view.findViewById(R.id.settingsButton);

		pdfButton();
		settingsButton();
	}

	/**
	 * Depth-first search that collects only leaf views whose tag equals the given tag; ViewGroups
	 * are searched into but are never matched themselves.
	 */
	public static List<View> findViewWithTagRecursively(ViewGroup root, Object tag) {
		List<View> allViews = new ArrayList<View>();
		final int childCount = root.getChildCount();

		for (int i = 0; i < childCount; i++) {

			final View childView = root.getChildAt(i);
			if (childView instanceof ViewGroup) {
				allViews.addAll(findViewWithTagRecursively((ViewGroup) childView, tag));
			} else {
				final Object tagView = childView.getTag();
				if (tagView == null)
					continue;

				if (tagView.equals(tag)) {
					allViews.add(childView);
				}
			}
		}

		return allViews;
	}

	/**
	 * Re-reads settings so that changes made in SettingsActivity reach the URL, clears the grid so
	 * that new filters apply, and rebuilds the view, which restarts the timer with an immediate
	 * download.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// keep screen on in this activity
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getGlobalSettings();
		mainGrid.removeAllViews();
		int orientation = getResources().getConfiguration().orientation;
		onChangeOrientation(orientation);
	}

	/**
	 * The cancel must come after onChangeOrientation, because initView schedules a fresh task that
	 * would otherwise keep running while paused.
	 */
	@Override
	public void onPause(){
		super.onPause();
		// allow the screen to turn off again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getGlobalSettings();
		mainGrid.removeAllViews();
		getGlobalSettings();
		int orientation = getResources().getConfiguration().orientation;
		onChangeOrientation(orientation);
		// onResume starts downloads again
		doAsynchronousTask.cancel();
	}

	/**
	 * Only called when the activity declares that it handles orientation changes itself; otherwise
	 * Android recreates the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onChangeOrientation(newConfig.orientation);
	}

	public void onChangeOrientation(int orientation){
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		screenHeight = outMetrics.heightPixels;
		screenWidth = outMetrics.widthPixels;

		// Any other orientation value leaves the view and the box sizes unchanged.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			initView(myLandscapeView);
			// Example landscape 1920x1080, status bar 63, dp 2: height (1080-63)/2 = 508.5 and
			// width (1920-120)/3 = 600, giving three columns by two rows.
			boxHeight = (screenHeight-getStatusBarHeight()) /2;
			boxWidth = (screenWidth-60*dp) /3;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			initView(myPortraitView);
			// Example portrait 1080x1920: height (1920-63-120)/3 = 579 and width 540, giving two
			// columns by three rows.
			boxHeight = (screenHeight-getStatusBarHeight()-(60*dp)) /3;
			boxWidth = screenWidth /2;
		}
	}

	/**
	 * The do-while runs refresh_count times, which is once. The method returns as soon as the
	 * worker thread starts, and that thread handles at most the first 99 nodes.
	 */
	private void generateBox(final NodeList nodelist) {
		int refresh_count = 1;
		int _i = 0;

			if (nodelist != null) {
				do {
					try {
						// create new thread
						Thread t1 = new Thread(new Runnable() {
							public void run() {
								for (int i = 0; i < 99 && i < nodelist.getLength(); i++) {
									setBox(nodelist.item(i));
								}
							}
						});
						t1.start();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				while (++_i<refresh_count);
			}
	}

	/**
	 * Runs on the worker thread and only decides visibility; all view changes are posted to the UI
	 * thread. A missing utc makes parseLong throw, which ends the worker loop for the remaining
	 * nodes.
	 */
	private void setBox(Node nNode) {
		if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			boolean showByOrganization = true;
			boolean showByAge = true;

			Element eElement = (Element) nNode;

			if((organizationText != null) && (!organizationText.equals(getNode("org", eElement)))) {
				showByOrganization = false;
			}

			long utc = Long.parseLong(getNode("utc", eElement));

			// A reading is stale when it is older than 21600 seconds (six hours). With now =
			// 1,700,000,000 s, anything before 1,699,978,400 is hidden unless showNotActive is
			// set.
			if(utc < (new Date().getTime()/1000 - 21600)) {
				if (showNotActive == true) {
					showByAge = true;
				} else {
					showByAge = false;
				}
			}

			if (showByOrganization && showByAge) {
				// the box is looked up on the UI thread
				runOnUiThread(new CreateBox(null, eElement, mainGrid));
			}
		}
	}

	/**
	 * Refreshes a box already in the grid. CreateBox calls run directly on the UI thread rather
	 * than posting it.
	 */
	class UpdateBox implements Runnable {
		BoxItemView boxItem;
		Element eElement;

		UpdateBox(BoxItemView s, Element e) {
			boxItem = s;
			eElement = e;
		}

		@Override
		public void run() {
			boxItem.setLabel(getNode("label", eElement));
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			// utc is in seconds, so it is multiplied by 1000 for milliseconds and formatted in the
			// device's default time zone.
			String time = sdf.format(Long.parseLong(getNode("utc", eElement))*1000);
			boxItem.setTime(Long.parseLong(getNode("utc", eElement)));
			boxItem.setTime(time);
			// A missing value makes parseFloat(null) throw, and a non-numeric one also throws;
			// both show "--".
			try{	boxItem.setMinTemp(Float.parseFloat(getNode("min_temp", eElement))); }catch (Exception e){boxItem.setMinTemp("--");}
			try{  boxItem.setMaxTemp(Float.parseFloat(getNode("max_temp", eElement)));}catch (Exception e){boxItem.setMaxTemp("--");}
			try{	boxItem.setTemp(Float.parseFloat(getNode("t", eElement))); }catch (Exception e){boxItem.setTemp("--");}
			// Humidity is set only when an h element has text; the humidity flag chosen at
			// creation is left as it is.
			if(getNode("h", eElement) != null){
				boxItem.setHumid(Float.parseFloat(getNode("h", eElement)));
			}
		}
	}

	/**
	 * Because lookup and insertion happen in one runnable on the UI thread, a second element with
	 * an id already shown updates that box instead of adding a duplicate.
	 */
	class CreateBox implements Runnable {
		BoxItemView boxItem;
		Element eElement;
		GridLayout mainGrid;

		CreateBox(BoxItemView s, Element e, GridLayout g) {
			boxItem = s;
			eElement = e;
			mainGrid = g;
		}

		@Override
		public void run() {
			// an existing box is updated
			boxItem = (BoxItemView) mainGrid.findViewWithTag(getNode("id", eElement));
			if (boxItem != null) {
				new UpdateBox(boxItem, eElement).run();
				return;
			}
			boxItem = new BoxItemView(getApplicationContext());
			boxItem.setTag(getNode("id", eElement));
			boxItem.setId(getNode("id", eElement));
			boxItem.setLabel(getNode("label", eElement));
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String time = sdf.format(Long.parseLong(getNode("utc", eElement))*1000);
			boxItem.setTime(Long.parseLong(getNode("utc", eElement)));
			boxItem.setTime(time);
			try{	boxItem.setMinTemp(Float.parseFloat(getNode("min_temp", eElement))); }catch (Exception e){boxItem.setMinTemp("--");}
			try{  boxItem.setMaxTemp(Float.parseFloat(getNode("max_temp", eElement)));}catch (Exception e){boxItem.setMaxTemp("--");}
			try{	boxItem.setTemp(Float.parseFloat(getNode("t", eElement))); }catch (Exception e){boxItem.setTemp("--");}
			if(getNode("h", eElement) != null){
				boxItem.isHumid(true);
				try{  boxItem.setHumid(Float.parseFloat(getNode("h", eElement)));}catch (Exception e){e.getStackTrace();boxItem.setHumid("--");}
			}else{
				boxItem.isHumid(false);
			}

			// GridLayout places the box in its next free cell, using the column count from the
			// layout.
			mainGrid.addView(boxItem);
		}
	}

	// get node
	static String getNode(String sTag, Element eElement) {
		String nValue = null;
		Node nodEl = null;
		nodEl = eElement.getElementsByTagName(sTag).item(0);
		if(nodEl != null) {
			NodeList nlList = nodEl.getChildNodes();
			Node nValueStr = nlList.item(0);
			if (nValueStr != null) nValue = nValueStr.getNodeValue();
		}
		return nValue;
	}

	// get status bar height in pixels
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// remove all child views
	void removeAllChildViews(ViewGroup vg) {
		for (int childNumber = 0; childNumber < vg.getChildCount(); childNumber++) {
			View v = vg.getChildAt(childNumber);
			if (v instanceof ViewGroup) {
				View vC1;
				if (v instanceof BoxItemView) {
					vg.removeView(v);
					break;
				} else {
					vC1 = v;
					removeAllChildViews((ViewGroup) vC1);
				}
			} else {
				vg.removeView(v);
			}
		}
	}

	/**
	 * DOM appendChild moves a node that is already in the tree, so one newEl ends up only under
	 * the last element in the list.
	 */
	public void addElement(NodeList nl, Element newEl) {
		if (nl!=null) {
			for (int i=0, len=nl.getLength(); i<len; i++) {
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element)nl.item(i);
					el.appendChild(newEl);
				}
			}
		}
	}

	/**
	 * A live view over the lists: the length is recomputed on each call, and item subtracts each
	 * list's length in turn. With lists of 3 and 2, index 4 becomes item(1) of the second list; an
	 * index out of range returns null.
	 */
	public static NodeList join(final NodeList... lists) {
		return new NodeList() {
			@Override
			public int getLength() {
				int len = 0;
				for (NodeList list : lists) {
					len += list.getLength();
				}
				return len;
			}
			@Override
			public Node item(int index) {
				for (NodeList list : lists) {
					if (list.getLength() > index) {
						return list.item(index);
					}
					index -= list.getLength();
				}
				return null;
			}
		};
	}

	// pdf button listener
	private void pdfButton() {
		pdfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving for this screen triggers onPause, which stops the timer; returning runs
				// onResume, which restarts it.
				Intent myIntent = new Intent(BoxActivity.this, PdfActivity.class);
				BoxActivity.this.startActivity(myIntent);
			}
		});
	}

	// settings button listener
	private void settingsButton() {
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(BoxActivity.this, SettingsActivity.class);
				BoxActivity.this.startActivity(myIntent);
			}
		});
	}

	// class to download document
	private class DownloadXML extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog.setIndeterminate(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... Url) {
			try {
				URL url = new URL(Url[0]);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// normalize merges adjacent text nodes, so that getNode's read of the first child
				// gets the whole value.
				Document doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();

				// Take table data list
				nodelist = doc.getElementsByTagName("tdl");
				nodelist2 = doc.getElementsByTagName("htdl");
				nodelist = join(nodelist,nodelist2);
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			super.onPostExecute(args);

			try {
				generateBox(nodelist);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissal sits in finally so the dialog closes even if generateBox throws; it
				// usually closes before the worker thread has added the boxes.
				if (pDialog.isShowing()) {
					try {
						pDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
