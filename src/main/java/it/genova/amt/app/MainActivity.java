/*
 * Hosts the app's single fragment container and its navigation drawer, and switches screens by
 * replacing the fragment in R.id.fragmentContainer and pushing each switch onto the back stack.
 * onCreate builds the toolbar and drawer and records each drawer item's title with its menu index.
 * It then seeds the stack with a home screen, an optional favorites screen, and a screen chosen by
 * launch extras from the widget or a notification. A drawer selection trims the stack to its first
 * entry before adding the new screen, so Back from any drawer screen returns to that first screen,
 * and Back on it finishes the activity. After every stack change, the drawer item whose title
 * matches the section title held by the application object is checked. The activity also relays
 * activity results, permission results and NFC tag intents to the current fragment, and while
 * resumed it shows a dialog for each local "notificationAlert" broadcast.
 */
package it.genova.amt.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import app.assistive.AssistiveHomeFragment;
import app.assistive.FavoritesFragment;
import app.assistive.HomeFragment;
import app.assistive.InfoFragment;
import app.assistive.NearbyMapFragment;
import app.assistive.NotificationFragment;
import app.assistive.RoutePlannerFragment;
import app.assistive.ServiceStatusFragment;
import app.assistive.SettingsFragment;
import app.assistive.TicketOfficesFragment;
import seldalix.SeldaLixMenuFragment;
import seldalix.SeldaLixNfcRegisterFragment;
import seldalix.RenewalListFragment;
import app.amt.AnalyticsLogger;
import app.amt.AppPreferences;
import app.fragments.NewsFragment;
import it.genova.amt.app.vars.GlobalVars;
import app.ila.TicketPurchaseFragment;
import app.timetable.StopDetailFragment;
import app.timetable.TimetableMenuFragment;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener
{

	private NavigationView navigationView;
	private FragmentManager fragmentManager;
	ImageView settingsIcon;
	private AnalyticsLogger screenTracker;
	/**
	 * Maps each drawer item's title to its position in the menu. It is filled once in onCreate and
	 * read by onBackStackChanged; if two items share a title, the later index wins.
	 */
	private HashMap<String,Integer> menuIndexByTitle;
	private GlobalVars globalVars;
	
	/**
	 * Does nothing when settings is already the visible screen, so repeated taps on the icon do
	 * not stack duplicate settings entries.
	 */
	private void openSettings(View view)
	{
		if (!(fragmentManager.findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment)) {
			fragmentManager.beginTransaction().replace(R.id.fragmentContainer, new SettingsFragment()).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		// Handle navigation view item clicks here.
		Fragment fragment = null;
		// Analytics label for the chosen item. It stays empty for any id not handled by the
		// switch, and that empty label is still logged.
		String classTitle="";
		int id = item.getItemId();
		switch(id)
		{
			// Home creates no fragment, so only the stack trimming below runs, and that leads back
			// to the first screen.
			case R.id.nav_home:
				classTitle="Home";
				break;
			case R.id.nav_linee_orari:
				fragment = new TimetableMenuFragment();
				classTitle="Orari";
				break;
			case R.id.nav_percorsi:
				fragment = new RoutePlannerFragment();
				classTitle="Percorsi";
				break;
			case R.id.nav_biglietterie:
				fragment = new TicketOfficesFragment();
				classTitle="Biglietterie";
				break;
			case R.id.nav_titoli_viaggio:
				fragment = new TicketPurchaseFragment();
				classTitle="Biglietti";
				break;
			case R.id.nav_preferiti:
				fragment = new FavoritesFragment();
				classTitle="Preferiti";
				break;
			case R.id.nav_dintorni:
				fragment = new NearbyMapFragment();
				classTitle="Dintorni";
				break;
			case R.id.nav_avvisi_notizie:
				fragment = new NewsFragment();
				classTitle="Notizie";
				break;
			case R.id.nav_stato_servizio:
				fragment = new ServiceStatusFragment();
				classTitle="Stato Servizio";
				break;
			case R.id.nav_seldalix:
				AppPreferences appPreferences = new AppPreferences(this);
				// Without a saved SeldaLix the setup menu is shown; otherwise the renewals list.
				if(appPreferences.loadSeldaLix()==null) {
					fragment = new SeldaLixMenuFragment();
				}
				else
				{
					fragment = new RenewalListFragment();
				}
				classTitle="SeldaLix";
				break;
			case R.id.nav_funzioni_assistive:
				// When assistive mode is already on, no fragment is created and, as with Home, the
				// stack is only trimmed back to its first entry.
				AppPreferences appPrefs = globalVars.getDataStore();
				if(!appPrefs.isAssistive())
				{
					fragment = new AssistiveHomeFragment();
				}
				classTitle="Funzioni Assistive";
				break;
			case R.id.nav_informazioni:
				fragment = new InfoFragment();
				classTitle="Informazioni";
				break;
			case R.id.nav_impostazioni:
				fragment = new SettingsFragment();
				classTitle="Impostazioni";
				break;
			default:
				break;
		}
		screenTracker.logSelectContent(classTitle,"NavigationDrawer");
		// Insert the fragment by replacing any existing fragment
		if(isFinishing() || isDestroyed())
		{
			return false;
		}
		// popBackStack only queues a pop, so the count stays fixed while this loop runs and
		// count-1 pops are queued, which keeps just the bottom entry. For example, with 3 entries
		// two pops are queued, and after the replace below the stack holds 2.
		for(int index=0;index<fragmentManager.getBackStackEntryCount()-1;index++)
		{
			fragmentManager.popBackStack();
		}
		if(fragment!=null)
		{
			// The new screen goes on the stack above the kept first entry, so Back returns there.
			// commitAllowingStateLoss lets the commit go ahead even after state has been saved.
			fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
			// Runs the queued pops and this replace in order right away, so onBackStackChanged
			// sees the final stack before the drawer closes.
			fragmentManager.executePendingTransactions();
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

		// NFC tag intents reach the activity here. Only the SeldaLix registration screen handles
		// them; other screens drop them.
		if (fragment instanceof SeldaLixNfcRegisterFragment && NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			((SeldaLixNfcRegisterFragment) fragment).handleNfcIntent(intent);
		}
	}

	/**
	 * Clears the checked state of every top-level drawer item. It runs before a match is
	 * highlighted, and after screens opened from the widget or a notification.
	 */
	private void uncheckMenuItems()
	{
		int size = navigationView.getMenu().size();
		for (int i = 0; i < size; i++)
		{
			navigationView.getMenu().getItem(i).setChecked(false);
		}
	}

	/**
	 * Registered only between onResume and onPause, and shows one dialog per broadcast. The title,
	 * message and newsUrl extras may each be absent.
	 */
	private BroadcastReceiver newsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String newsUrl = intent.getStringExtra("newsUrl");
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(R.string.aggiornamenti_sul_servizio);
			// The body shows the message when it is non-empty and the title otherwise; the dialog
			// heading is a fixed string.
			if(message!=null && !message.isEmpty())
			{
				builder.setMessage(message);
			}
			else
			{
				builder.setMessage(title);
			}
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			// Opens NotificationFragment with the same three extras as arguments, pushed onto the
			// back stack above the current screen.
			builder.setPositiveButton(R.string.vedi, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final FragmentManager fragmentManager = getSupportFragmentManager();
					Fragment fragment = new NotificationFragment();
					Bundle bundle = new Bundle();
					bundle.putString("title",title);
					bundle.putString("message",message);
					bundle.putString("newsUrl",newsUrl);
					fragment.setArguments(bundle);
					fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so alerts broadcast while the activity is
		// paused produce no dialog.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newsReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(newsReceiver, new IntentFilter("notificationAlert"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

		// Passa il result al fragment
		if(fragment!=null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

		// Passa il result al fragment
		if(fragment!=null) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * When true, onBackPressed ignores Back entirely, including closing an open drawer. It stays
	 * set until setBackNavigationLocked(false) is called.
	 */
	private boolean backNavigationLocked = false;

	public void setBackNavigationLocked(boolean locked) {
		this.backNavigationLocked = locked;
	}

	@Override
	public void onBackPressed() {
		if (backNavigationLocked) {
			// Ignora il back press
			return;
		}
		this.fragmentManager = getSupportFragmentManager();

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			// Controlla quanti fragment ci sono nello stack
			int backStackEntryCount = fragmentManager.getBackStackEntryCount();

			// The first entry is the home screen committed first in onCreate, so a count of 1
			// means only home is left, and Back then finishes instead of emptying the container.
			if (backStackEntryCount > 1) {
				// Torna al fragment precedente
				fragmentManager.popBackStackImmediate();
			} else {
				// Siamo al primo fragment, chiudi l'app
				finish();
			}
		}
	}

	@Override
	public void onBackStackChanged()
	{
		uncheckMenuItems();
		// The value from getSectionTitle is matched against the drawer titles collected in
		// onCreate. With no match, every item stays unchecked.
		String title = globalVars.getSectionTitle();
		Integer menuIndex = menuIndexByTitle.get(title);
		if (menuIndex != null) {
			navigationView.getMenu().getItem(menuIndex).setChecked(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Created before the menu loop below fills it; onBackStackChanged reads it on every stack
		// change.
		menuIndexByTitle = new HashMap<>();

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		globalVars = (GlobalVars)getApplication();
		AppPreferences appPrefs = globalVars.getDataStore();
		screenTracker = globalVars.getAnalyticsLogger();
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Hides any open soft keyboard when the drawer opens, so the keyboard does not
				// cover the drawer.
				InputMethodManager inputMethodManager = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputMethodManager!=null) {
					inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
				}
			}
		};

		drawer.addDrawerListener(toggle);
		toggle.syncState();
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		Menu menu=navigationView.getMenu();
		// Indexes the top-level items in menu order, so the first item's title maps to 0, the
		// second's to 1, and so on.
		for(int index=0;index<menu.size();index++)
		{
			MenuItem menuItem = menu.getItem(index);
			menuIndexByTitle.put(menuItem.getTitle().toString(),index);
		}
		fragmentManager = getSupportFragmentManager();
		// Registered before the transactions below, so the entries added here also update the
		// drawer's checked item.
		fragmentManager.addOnBackStackChangedListener(this);
		settingsIcon = findViewById(R.id.main_icona_impostazioni);
		settingsIcon.setOnClickListener(view -> openSettings(view));
		// A recreated activity gets its screens back with the restored back stack.
		if(savedInstanceState!=null)
		{
			return;
		}
		Fragment fragment;
		// Both flags come from stored preferences. The assistive flag picks which home screen
		// becomes the bottom entry, and the favorites flag adds the favorites screen on top of it,
		// so Back from favorites reaches home.
		boolean assistive = appPrefs.isAssistive();
		boolean favorites = appPrefs.isFavorites();
		if(assistive)
		{
			fragment = new AssistiveHomeFragment();
		}
		else
		{
			fragment = new HomeFragment();
		}

		fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();

		if(favorites) {
			fragment=new FavoritesFragment();
			fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
		}
		Intent intent = getIntent();
		if(intent!=null)
		{
			boolean widget = intent.getBooleanExtra("widget", false);
			// These extras come from MainWidget's click handler. A widget launch with stop set
			// opens that stop's detail above the home entries, and a missing or empty stop id
			// finishes the activity. A widget launch without stop leaves only the home screens.
			if (widget) {
				boolean stop = intent.getBooleanExtra("stop", false);
				if (stop) {
					String stopID = intent.getStringExtra("stopID");
					if (stopID != null && !stopID.isEmpty()) {
						Fragment stopFragment = new StopDetailFragment();
						Bundle bundle = new Bundle();
						bundle.putString("id", stopID);
						stopFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.fragmentContainer, stopFragment).addToBackStack(null).commitAllowingStateLoss();
						fragmentManager.executePendingTransactions();
						// Clears any highlight left by the back stack listener, so no drawer item
						// stays checked for the stop detail.
						uncheckMenuItems();
					} else {
						finish();
					}
				}
			} else {
				// For launches not from the widget, the notification flag opens
				// NotificationFragment and passes all launch extras as its arguments.
				boolean notification = intent.getBooleanExtra("notification", false);
				if (notification) {
					fragment=new NotificationFragment();
					fragment.setArguments(intent.getExtras());
					fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
					uncheckMenuItems();
				}
			}
		}
	}

}
