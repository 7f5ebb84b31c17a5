package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.host.AppHost;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.stubs.StandIns.Request;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Portal account, Facebook, location, map, photo input, calls and contacts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Path of the portal endpoint on the services.example stub; portal() and the facebook test
	 * filter recorded requests by it.
	 */
	private static final String PORTAL = "/gaia-portal/endpoint/status.php";

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own AppHost
	 * and its stubs.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void portalAccount() throws Exception {
		// 86400000 ms is 24 × 60 × 60 × 1000, one day ahead, so the rights are still valid for the
		// whole test.
		long validTo = System.currentTimeMillis() + 86400000L;
		// The first argument is the rights array and the second the products; the one permission
		// grants the Text tag of the members-only collection.
		host.stubs.portal.rights("[{\"ValidTo\":" + validTo + ",\"Permissions\":[{\"Collection\":\"members-only\",\"Tag\":\"Text\"}]}]",
				"[{\"ProductId\":\"pro-pack\",\"GooglePlayId\":\"sample.pro\",\"ProductType\":1}]");
		host.stubs.content.edition("sample").setTemplateAttributes("Security=\"members-only/4\"");
		host.stubs.portal.addUser("ann", "secret", "Email", "ann@example.org");
		host.launch();
		// The launch alone must already have sent at least one status request to the portal.
		assertFalse(portal("status").isEmpty());
		host.cmd("cmd://500");
		assertEquals(500, host.page());
		// the status on start brought the rights: the secured text shows
		assertTrue(host.texts().toString(), host.texts().contains("The members-only story"));
		// and the products: the pro pack is a Play item, and Play billing is not there
		host.tapText("Buy the pro pack");
		assertTrue(host.texts().toString(), host.texts().contains("In-app billing is not available"));
		// The billing message stays open as a dialog; it is dismissed so the following typing and
		// taps reach the page.
		ShadowDialog.getLatestDialog().dismiss();

		host.type("User name", "ann");
		host.type("Password", "wrong");
		host.tapText("Log in");
		// waitFor polls until the condition holds, because the login answer arrives
		// asynchronously.
		host.waitFor(() -> host.texts().contains("Wrong user name or password."));
		host.tapText("OK");
		host.type("User name", "ann");
		host.type("Password", "secret");
		host.tapText("Log in");
		host.waitFor(() -> host.texts().contains("Signed in as ann"));
		// the signed-in user is kept for the next start, the password beside it is not
		SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("sample_common", 0);
		assertEquals("ann", kept.getString("portal_user", null));
		// containsValue checks every kept preference, not only the portal_user key.
		assertFalse(kept.getAll().containsValue("secret"));
		host.type("Email", "ann@harbour.example");
		host.tapText("Update my details");
		host.waitFor(() -> "ann@harbour.example".equals(host.stubs.portal.user("ann").get("Email")));

		// The rights are emptied before logout, so the status that follows brings none and the
		// secured text must go.
		host.stubs.portal.rights("[]", "[]");
		host.tapText("Log out");
		host.tapText("OK");
		// The wait needs both the single logout request and the vanished text, because they may
		// arrive at different times.
		host.waitFor(() -> portal("logout").size() == 1 && !host.texts().contains("The members-only story"));
		assertEquals(1, portal("logout").size());
		assertFalse(host.texts().toString(), host.texts().contains("Signed in as ann"));
		assertFalse(host.texts().contains("The members-only story"));

		host.type("User name", "bob");
		host.type("Password", "pw");
		host.tapText("Register");
		host.waitFor(() -> host.page() == 501 && host.texts().contains("Welcome, bob"));
		assertNotNull(host.stubs.portal.user("bob"));
		assertEquals(501, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("Welcome, bob"));

		// the upload form with a photo and a video
		host.cmd("cmd://540");
		// Index 0 is the photo field, answered as the camera; index 1 is the video field, answered
		// from the library.
		takePhoto(0, "Camera");
		takePhoto(1, "Photo library");
		host.type("Comment", "Our harbour");
		host.tapAndSee("Send", "Thank you, your form was sent.");
		List<Request> uploads = host.stubs.portal.uploads();
		assertEquals(1, uploads.size());
		assertEquals("Our harbour", uploads.get(0).param("Comment"));
		// StaticText is not typed by the test, so the form itself must supply this value.
		assertEquals("Pictures from the sample edition", uploads.get(0).param("StaticText"));
		// The files of an upload are keyed by field name; both must hold some bytes.
		assertTrue(uploads.get(0).files.get("Photo1").length > 0);
		assertTrue(uploads.get(0).files.get("Video1").length > 0);
	}

	@Test
	public void rightsForEditions() throws Exception {
		// in the running app, as the portal's status hands them over (no secured data): an opened edition is a change, other rights not
		host.launch();
		// A separate PortalRights, not the app's own; the launch is still needed for the running
		// app it works in.
		PortalRights rights = new PortalRights();
		long validTo = System.currentTimeMillis() + 86400000L;
		String june = "{\"ValidTo\":" + validTo + ",\"Permissions\":[{\"Edition\":\"june\"}]}";
		// The first rights with the june edition report a change. The second array repeats june
		// and adds a tag-only permission, and that is not reported as a change.
		assertTrue(rights.setRights(new JSONArray("[" + june + "]")));
		assertFalse(rights.setRights(new JSONArray("[" + june + ",{\"ValidTo\":" + validTo + ",\"Permissions\":[{\"Tag\":\"Text\"}]}]")));
	}

	@Test
	public void securedCollectionsIgnoreCase() throws Exception {
		// a secured "collection/tag" item is matched whatever the case of its collection's name
		host.launch();
		PortalRights rights = new PortalRights();
		// A "collection/tag" item: collection News, tag 3, checked against the template model.
		PortalRights.SecuredItem news = new PortalRights.SecuredItem("News/3", NewManager.getInstance().getTemplateModel());
		rights.updateSecuredData(new PortalRights.SecuredItem[] {news});
		assertTrue(rights.isDataSecured(news));
		long validTo = System.currentTimeMillis() + 86400000L;
		// The permission names the collection in upper case; after it, the mixed-case item must no
		// longer count as secured.
		rights.setRights(new JSONArray("[{\"ValidTo\":" + validTo + ",\"Permissions\":[{\"Collection\":\"NEWS\"}]}]"));
		assertFalse(rights.isDataSecured(news));
	}

	@Test
	public void facebook() {
		host.launch();
		host.cmd("cmd://510");
		assertNotNull(view(LoginButton.class));
		assertNotNull(view(ProfilePictureView.class));
		assertTrue(host.texts().toString(), host.texts().contains("Not signed in with Facebook"));
		// the sign-in stand-in is asked and signs nobody in
		host.tapText("Facebook login");
		host.tap(view(LoginButton.class));
		// Two requests: one from the Facebook login text and one from the LoginButton itself.
		assertEquals(2, LoginManager.getInstance().getLoginRequests().size());
		assertTrue(host.texts().contains("Not signed in with Facebook"));
		assertFalse(host.texts().contains("Signed in with Facebook"));
		host.tapText("Facebook logout");
		assertTrue(host.texts().toString(), host.texts().contains("Do you want to log out?"));
		host.tapText("OK");
		assertEquals(510, host.page());
		// Nobody signed in, so no portal request may carry a SocialId.
		for (Request r : host.stubs.requests("services.example", PORTAL)) {
			assertEquals(null, r.param("SocialId"));
		}
	}

	@Test
	public void location() {
		host.stubs.content.edition("sample").setTemplateAttributes("LocationService=\"2\"");
		// Both location permissions are granted before launch, so the app may start its location
		// service at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		host.launch();
		// the device finds itself at Westminster, 752 m from the harbour record's point
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5007);
		here.setLongitude(-0.1246);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		// The shadow location manager hands this fix to the app's listeners.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
		host.settle();
		host.cmd("cmd://520");
		// 752 m is 0.752 km, shown as 0.8; 752 / 1609.344 ≈ 0.467 mi, shown as 0.5.
		assertTrue(host.texts().toString(), host.texts().contains("0.8 km / 0.5 mi"));
		host.tapText("Send my location");
		// Only the newest status request is checked, since earlier ones were sent before the
		// location was known.
		host.waitFor(() -> "51.5007".equals(portal("status").get(portal("status").size() - 1).param("Latitude")));
		Request last = portal("status").get(portal("status").size() - 1);
		assertEquals("51.5007", last.param("Latitude"));
		assertEquals("-0.1246", last.param("Longitude"));
	}

	@Test
	public void map() {
		host.launch();
		host.cmd("cmd://530");
		// A one-element array, because the lambda below cannot assign a local variable.
		final GoogleMap[] map = new GoogleMap[1];
		view(MapView.class).getMapAsync(m -> map[0] = m);
		// settle lets the map callback run before map[0] is read.
		host.settle();
		List<Marker> markers = map[0].getMarkers();
		assertEquals(2, markers.size());
		assertEquals(51.5194, markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(BitmapDescriptorFactory.HUE_AZURE, markers.get(1).getIcon().getHue(), 0);
		// a tap on the museum's marker selects the museum among the places
		map[0].performMarkerClick(markers.get(1));
		host.settle();
		// The tapped marker turns to HUE_RED + 30, while the other keeps azure.
		assertEquals(BitmapDescriptorFactory.HUE_RED + 30, markers.get(1).getIcon().getHue(), 0);
		assertEquals(BitmapDescriptorFactory.HUE_AZURE, markers.get(0).getIcon().getHue(), 0);
		assertEquals("map-museum", FieldManager.getInstance().getSelectedArticle("map-places"));
	}

	@Test
	public void photoInput() throws Exception {
		host.launch();
		host.cmd("cmd://540");
		takePhoto(0, "Camera");
		ImageView photo = (ImageView) photoFields().get(0);
		assertNotNull(photo.getDrawable());
		// in a zoom panel the photo can be zoomed
		assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
		File clip = takePhoto(1, "Photo library");
		assertEquals(Uri.fromFile(clip), FieldManager.getInstance().getVideoUri(1));
		// built again (a refresh of the edition), the page still shows the photo
		host.cmd("cmd://edition-quick-refresh");
		ImageView rebuilt = (ImageView) photoFields().get(0);
		assertNotNull(rebuilt.getDrawable());
	}

	@Test
	public void links() throws Exception {
		// CALL_PHONE is granted so that the call link starts ACTION_CALL.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		host.launch();
		host.cmd("cmd://550");
		host.tapText("Call us");
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Uri.decode turns an encoded plus sign back into "+" before comparing.
		assertEquals("tel:+15550100", Uri.decode(call.getDataString()));
		host.tapText("Write to us");
		assertEquals("mailto:desk@example.org", started().getDataString());
		host.tapText("Our website");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/", browser.getDataString());
		// the notes app is not installed: its page opens instead
		host.tapText("Open the notes app");
		assertEquals(551, host.page());
		host.cmd("cmd://550");
		host.tapText("Our website in the app");
		assertEquals(552, host.page());
		host.cmd("cmd://550");
		host.tapText("Add Ann to contacts");
		Intent contact = started();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+15550100", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("ann@example.org", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Harbour Company", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		// the brightness slider (the app may change settings)
		View slider = null;
		// The loop keeps the last BrightnessSeekBar found; if there is none, slider stays null and
		// the test fails below.
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			if (v.getClass().getSimpleName().equals("BrightnessSeekBar")) {
				slider = v;
			}
		}
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		// A tap at 90% of the slider's width, halfway down, so the brightness must land above 0.7.
		host.tap(at[0] + slider.getWidth() * 0.9f, at[1] + slider.getHeight() / 2f);
		float brightness = host.activity().getWindow().getAttributes().screenBrightness;
		assertTrue(String.valueOf(brightness), brightness > 0.7f && brightness <= 1f);
	}

	// ---- as the user does it

	/** The portal requests with action. */
	private List<Request> portal(String action) {
		// Keeps the recorded order, so the last element is the newest request with that action.
		List<Request> result = new ArrayList<Request>();
		for (Request r : host.stubs.requests("services.example", PORTAL)) {
			if (action.equals(r.param("action"))) {
				result.add(r);
			}
		}
		return result;
	}

	/** The next activity the app started, past its permission requests. */
	private Intent started() {
		Intent intent;
		// Loops while the intents are permission requests; returns the first other intent, or null
		// when there is none.
		do {
			intent = shadowOf(host.activity()).getNextStartedActivity();
		} while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		return intent;
	}

	private <T extends View> T view(Class<T> type) {
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				// Returns the first match over all windows that is on screen, or null.
				if (type.isInstance(v) && AppHost.onScreen(v)) {
					return type.cast(v);
				}
			}
		}
		return null;
	}

	/** The photo and video fields on screen. */
	private List<View> photoFields() {
		List<View> fields = new ArrayList<View>();
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			// Matched by simple class name, so subclasses with other names are not found.
			if (v.getClass().getSimpleName().equals("PhotoImageView") && AppHost.onScreen(v)) {
				fields.add(v);
			}
		}
		return fields;
	}

	/**
	 * Taps the photo (index 0) or video (1) field, picks the source, and answers as the camera or
	 * gallery app does: a picture written where the camera was asked to put it, or a video file.
	 */
	private File takePhoto(int index, String source) throws Exception {
		// The fields are read before the tap, so index refers to the fields shown before the
		// chooser opens.
		List<View> fields = photoFields();
		shadowOf(host.activity().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers MediaScanner under the media store authority, so the app's media store call
		// reaches it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		host.tap(fields.get(index));
		host.tapText(source);
		// The intent the app started for a result; its action tells camera from gallery.
		Intent asked = shadowOf(host.activity()).getNextStartedActivityForResult().intent;
		File file;
		Intent answer = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
			// the platform hands the camera app the media store's link to the file
			file = new File(MediaScanner.sFiles.get(asked.getClipData().getItemAt(0).getUri()));
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// A 64×48 picture filled with one colour and written as a JPEG at quality 90.
			picture.eraseColor(0xFF2080C0);
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} else {
			// The gallery answer is a few bytes in a .mp4 file, handed back as the intent's data
			// URI. The camera answer stays null, because the picture was written where the app
			// asked.
			file = new File(host.activity().getCacheDir(), "clip.mp4");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
			out.close();
			answer = new Intent().setData(Uri.fromFile(file));
		}
		// RESULT_OK goes back to the activity; settle lets the app handle it.
		shadowOf(host.activity()).receiveResult(asked, Activity.RESULT_OK, answer);
		host.settle();
		return file;
	}

	/** The platform's media store, as a camera intent calls it: it scans a file in and gives its link. */
	public static final class MediaScanner extends ContentProvider {
		/**
		 * The map is static, so it lives across calls and across tests in one class loader, and
		 * URIs keep counting up.
		 */
		static final java.util.Map<Uri, String> sFiles = new java.util.HashMap<Uri, String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The number is the map size plus one; on an empty map the first URI ends in /1. arg
			// is the file path to link.
			Uri uri = Uri.parse("content://media/external/file/" + (sFiles.size() + 1));
			sFiles.put(uri, arg);
			Bundle out = new Bundle();
			// The URI is returned under EXTRA_STREAM in the result bundle.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded; the data methods below only return
			// null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
