/*
 * Runs the settings screen of a custom keyboard. A splash layout comes first; a background thread
 * waits, then switches to the main layout on the UI thread and sets up the menus, a live keyboard
 * preview built from CustomIME, the ads and the image loader. Taps on menu rows arrive in
 * processClick as string tags, which either open a lazily built submenu or save a choice to
 * SharedPreferences, refresh Customization and rebuild the preview. goToSubmenu and onBackPressed
 * animate between the main menu and one submenu at a time, tracked by currentSubmenu and the
 * static isMainMenuActive flag. Tutorial dialogs check whether this package's input method is
 * enabled and default, and run again on resume, on return from system settings and on each
 * input-method-changed broadcast.
 */
package com.lanveria;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;
import com.lanveria.customComponents.GridMenuView;
import com.lanveria.customComponents.ListMenuView;
import com.lanveria.customComponents.MenuRow;
import com.lanveria.customComponents.MenuView;
import com.lanveria.helpers.AdHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements AdHelper.AdsListener {
	public static final String LOG_TAG = "MainActivity";
	/**
	 * Set to the newest activity in onCreate, so other code can reach the live screen statically;
	 * it is never cleared in this class.
	 */
	public static MainActivity instance;
	/**
	 * Static, so it outlives a single activity object. It is false during the splash and while a
	 * submenu is open, and true once the main menu is built or restored by onBackPressed. The
	 * submenu branches of processClick check it, so a second submenu cannot open over the first.
	 */
	public static boolean isMainMenuActive = false;
	Dialog alertDialog;
	TextView titleTv;
	FrameLayout keyboardPreviewContainer;
	/**
	 * Keyboard object used only to render the preview inside keyboardPreviewContainer; its context
	 * is pointed at this activity before the first preview is built.
	 */
	public CustomIME ime;
	InputMethodChangeReceiver mReceiver;
	ListMenuView mainMenu;
	ListMenuView languageMenu;
	ListMenuView shortcutsMenu;
	ListMenuView buttonStyleMenu;
	ListMenuView fontMenu;
	GridMenuView backgroundMenu;
	GridMenuView textColorMenu;
	ListMenuView keySoundMenu;
	boolean isProcessingClick;
	MenuRow menuTitleRow;
	View menuTitleRowView;
	FrameLayout mainContainer;
	/**
	 * The submenu that is on screen now, or null when the main menu shows; hideAllSubmenus resets
	 * it to null.
	 */
	MenuView currentSubmenu;
	Fonts.FontInfo[] allFontsInfo;
	LinearLayout mainLayout;
	public boolean customInterstitialLoaded = false;
	public boolean fbInterstitialOnStartDisplaying = false;
	boolean isDefaultKB = false;
	boolean isEnabledKB = false;
	/**
	 * Set when the exit-from-submenu interstitial is requested, so the next onResume skips the
	 * tutorial dialogs once and clears the flag.
	 */
	boolean justCameFromInterstitial = false;
	MediaPlayer mediaPlayer;
	public boolean nativeAdsAvailable = false;
	boolean backClicked = false;
	ImageLoader imageLoader;
	/**
	 * Splash delay in milliseconds before the main layout replaces the splash; onCreate raises it
	 * to 3000 on a fresh launch when the host lookup succeeds.
	 */
	int sleepTime = 500;

	@Override
	public void nativeListen() {
		// AdHelper calls back here when native ads are ready, so the background grid can be
		// rebuilt to include them.
		updateNativeAdLayout();
	}

	/**
	 * Both dialog kinds are stored as the tutorial button's view tag and read back in its click
	 * handler to choose the action.
	 */
	private static final int DIALOG_ENABLE_KEYBOARD = 0;
	private static final int DIALOG_SELECT_KEYBOARD = 1;
	/**
	 * Request code for the input-method settings screen; onActivityResult matches it to show an
	 * interstitial and check the keyboard state again.
	 */
	private static final int ENABLE_KEYBOARD_REQUEST_CODE = 2000;

	boolean finish = false;

	/**
	 * Resolves a host name through InetAddress. The result is true when getByName returns and
	 * false when it throws for any reason. It is called from onCreate on the UI thread, so the
	 * lookup blocks until it finishes.
	 */
	public boolean isInternetAvailable() {
		boolean result = false;
		try {
			InetAddress ipAddr = InetAddress.getByName("google.com");
			if (!ipAddr.equals("")) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);

		instance = this;
		// The start interstitial is loaded only on a fresh launch. After a recreation, such as a
		// rotation, savedInstanceState is non-null and the splash leads to the menus after 500 ms.
		if (savedInstanceState == null) {
			
			sleepTime = 500;
			// Loading starts on the splash so the ad has the whole sleepTime to arrive before
			// showStartInterstitial runs on the UI thread.
			AdHelper.getInstance(this).loadStartInterstitial();
			
			
			if(isInternetAvailable()){
				// A reachable network gives the splash 3000 ms instead of 500 ms.
				sleepTime = 3000;
			}
		}
			
		// The sleep runs off the UI thread so the splash stays responsive; everything that touches
		// views is posted back with runOnUiThread. On interruption the stack trace is printed and
		// the switch happens at once.
		new Thread(new Runnable() {
	            public void run() {
	                try {
	                    Thread.sleep(sleepTime);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	// Replaces the splash, so all the findViewById calls below look in
	                    	// activity_main rather than layout_splash.
	                    	setContentView(R.layout.activity_main);
	                		AdHelper.getInstance(MainActivity.this).showStartInterstitial();
	                		AdHelper.getInstance(MainActivity.this).addBanner((RelativeLayout) findViewById(R.id.bannerR));
	                		AdHelper.getInstance(MainActivity.this).initializeNativeAds(nativeNum(), MainActivity.this);
	                		
	                		// GfxUtils and MenuRow must be set up before any menu is built,
	                		// because recreateMainMenu and the title row read GfxUtils.screenWidth
	                		// and MenuRow.menuRowHeight.
	                		GfxUtils.init(MainActivity.this);
	                		MenuRow.init(getResources());
	                		
	                		isMainMenuActive = true;		
	                		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	                		menuTitleRow = new MenuRow();
	                		menuTitleRow.isTitleRow = true;
	                		// The "done" tag sends a tap on the title row through processClick to
	                		// onBackPressed, the same path as the hardware back key.
	                		menuTitleRow.tag = "done";
	                		menuTitleRow.rightImageResId = R.drawable.done_btn;
	                		recreateMainMenu();
	                		// recreateMainMenu parks the menu off-screen to the left; on first
	                		// show it is placed directly at x 0, with no slide-in animation.
	                		mainMenu.setX(0);
	                		menuTitleRowView = menuTitleRow.getOneMenuRow(getLayoutInflater(), getResources());
	                		// The title row starts one row height above the container and only
	                		// slides into view when goToSubmenu opens a submenu.
	                		menuTitleRowView.setY(-MenuRow.menuRowHeight);
	                		menuTitleRowView.setOnClickListener(new OnClickListener() {

	                			@Override
	                			public void onClick(View v) {
	                				processClick((String) v.getTag());
	                			}
	                		});
	                		// mainContainer is non-null here because recreateMainMenu looked it up
	                		// just before.
	                		mainContainer.addView(menuTitleRowView);
	                		titleTv = (TextView) menuTitleRowView.findViewById(R.id.one_row_left_text);
	                		keyboardPreviewContainer = (FrameLayout) findViewById(R.id.keyboard_preview_container);

	                		ime = new CustomIME();
	                		ime.context = MainActivity.this;
	                		// keyboardPreviewContainer must be assigned before this call, because
	                		// recreatePreview clears it and fills it with the view from
	                		// ime.createInputView().
	                		recreatePreview();
	                		
	                		// Default image options for the universal image loader: cache on disc,
	                		// stretch to exactly the target size, and decode as RGB_565 to use
	                		// less memory than ARGB_8888. The memory cache holds weak references,
	                		// so bitmaps can be collected under memory pressure.
	                		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	                        .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(
	                                Bitmap.Config.RGB_565).build();    
	                		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(MainActivity.this)
	                		        .defaultDisplayImageOptions(defaultOptions)
	                		        .memoryCache(new WeakMemoryCache()); 
	                		
	                		ImageLoaderConfiguration config = builder.build();
	                		imageLoader = ImageLoader.getInstance();
	                		imageLoader.init(config);
	                    }
	                });
	            }
	        }).start();
	}

	/**
	 * Works out how many native ads to request from the size of the background grid. It counts
	 * drawables named background_1_icon, background_2_icon and so on until one is missing, then
	 * turns that count into grid rows. Fewer than 4 rows gives 1; otherwise half the rows, rounded
	 * down. For example, 20 icons with 3 columns give 6 rows, which yields 3.
	 */
	private int nativeNum() {
		
		
		int i = 0;
		do {
			i = i + 1;
		} while (getResources().getIdentifier("background_" + i + "_icon", "drawable", getPackageName()) > 0);
		// The loop leaves i one past the last existing icon, so one is subtracted to get the icon
		// count; with no icons the count is 0 and the result is 1.
		i = i - 1;
		
		// Integer division; a partly filled last row is not counted.
		i = i/ BackgroundsAdapter.NUM_OF_COLUMNS;
		
		if (i<4){
			i=1;
		}else{
			i=i/2;
		}
		return i;
	}

	/**
	 * Immersive sticky mode on KitKat and later: the status and navigation bars are hidden and
	 * reappear briefly on swipe. On older versions nothing changes.
	 */
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Set the IMMERSIVE flag.
			// Set the content to appear under the system bars so that the
			// content
			// doesn't resize when the system bars hide and show.
			getWindow().getDecorView().setSystemUiVisibility(
			// hide status bar
					View.SYSTEM_UI_FLAG_FULLSCREEN |
							// hide nav bar
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							// make content appear full screen
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							// or others
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							// and make bars appear on swipe
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Keeps the layout-behind-bars flags so the content does not jump, but drops the fullscreen
	 * and hide-navigation flags so both bars become visible again.
	 */
	private void showSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
			// make content appear full screen
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							// or others
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	/**
	 * The receiver is registered here and unregistered in onStop, so the tutorial check runs on
	 * input-method changes only while the activity is visible. onStop unregisters the mReceiver
	 * created here, so each onStart must pair with one onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mReceiver = new InputMethodChangeReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_INPUT_METHOD_CHANGED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one while the splash is still showing.
		AdHelper.getInstance(this).onResume(true);
		// A resume caused by closing the exit-from-submenu interstitial does not pop the tutorial
		// dialogs; the flag is consumed so the next ordinary resume shows them again.
		if (justCameFromInterstitial) {
			justCameFromInterstitial = false;
		} else {
			tryToShowTutorialDialogs();
		}
		refreshViews();
	}

	/**
	 * Restores the visual state after resume or after a tutorial dialog is cancelled: with the
	 * main menu active, every submenu is moved off-screen; the background grid is kept off-screen
	 * unless it is the open submenu; and when the main layout exists, immersive mode is applied
	 * again.
	 */
	private void refreshViews() {
		if (isMainMenuActive) {
			hideAllSubmenus();
		}
		// Checked separately because updateNativeAdLayout can add a new background grid at any
		// time, and that grid must stay hidden unless it is the open submenu.
		if (backgroundMenu != null && currentSubmenu != backgroundMenu) {
			backgroundMenu.setX(-GfxUtils.screenWidth);
		}
		if (keyboardPreviewContainer != null) {
			keyboardPreviewContainer
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			hideSystemUI();
		}
	}

	/**
	 * Moves each built submenu one screen width to the left, out of view, without removing it, so
	 * reopening it skips rebuilding. Menus that were never built are skipped through the null
	 * checks. currentSubmenu is cleared last.
	 */
	private void hideAllSubmenus() {
		if (languageMenu != null) {
			languageMenu.setX(-GfxUtils.screenWidth);
		}
		if (shortcutsMenu != null) {
			shortcutsMenu.setX(-GfxUtils.screenWidth);
		}
		if (buttonStyleMenu != null) {
			buttonStyleMenu.setX(-GfxUtils.screenWidth);
		}
		if (fontMenu != null) {
			fontMenu.setX(-GfxUtils.screenWidth);
		}
		if (keySoundMenu != null) {
			keySoundMenu.setX(-GfxUtils.screenWidth);
		}
		if (backgroundMenu != null) {
			backgroundMenu.setX(-GfxUtils.screenWidth);
		}
		if (textColorMenu != null) {
			textColorMenu.setX(-GfxUtils.screenWidth);
		}
		// currentSubmenu may be a view that no longer sits in a field, for example a background
		// grid replaced by updateNativeAdLayout, so it is moved off-screen here as well.
		if (currentSubmenu != null) {
			currentSubmenu.setX(-GfxUtils.screenWidth);
			currentSubmenu = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player left by the last key-sound preview.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.getInstance(this).onStop();
		// Pairs with the registerReceiver in onStart; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(mReceiver);
	}

	/**
	 * A keyboard that is default counts as enabled without a second lookup. Any open tutorial
	 * dialog is dismissed first, so at most one is on screen. The enable dialog wins over the
	 * select dialog, and when the keyboard is both enabled and default no dialog appears.
	 */
	private void tryToShowTutorialDialogs() {

		isDefaultKB = isOurKeyboardEnabledAndDefault(this);
		isEnabledKB = isDefaultKB || isOurKeyboardEnabled(this);
		if (alertDialog != null)
			alertDialog.dismiss();
		if (!isEnabledKB) {
			showTutorialDialog(DIALOG_ENABLE_KEYBOARD);
		} else if (!isDefaultKB) {
			showTutorialDialog(DIALOG_SELECT_KEYBOARD);
		}
	}

	/**
	 * Builds a fresh input view from the shared CustomIME and makes it the only child of the
	 * container. The layout params size the preview to the full width and its own natural height.
	 */
	private void recreatePreview() {
		keyboardPreviewContainer.removeAllViews();
		View imeView = ime.createInputView();
		keyboardPreviewContainer.addView(imeView);
		keyboardPreviewContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Dispatches on the tag of the tapped row. Plain names such as "language" open a submenu, but
	 * only while the main menu is active. Each submenu is built on first use, sized to the
	 * container height minus the title row, parked off-screen and added once; later opens reuse
	 * it. Prefixed tags such as "font-3" carry a selection. A selection is written only when it
	 * differs from the stored value, and then Customization and the preview are rebuilt. The
	 * "done" test runs first and is null-safe; the other branches dereference tag.
	 */
	public void processClick(String tag) {
		Customization customization = Customization.getInstance(this);

		if ("done".equalsIgnoreCase(tag)) {
			onBackPressed();
		} else if (tag.equalsIgnoreCase("language") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (languageMenu == null) {
				languageMenu = new ListMenuView(this);
				languageMenu.setX(-GfxUtils.screenWidth);
				languageMenu
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								mainContainer.getHeight()
										- MenuRow.menuRowHeight));
				languageMenu.populateMenu(this, prepareRowsForLanguageMenu());
				mainContainer.addView(languageMenu);
			}
			currentSubmenu = languageMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("shortcuts") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (shortcutsMenu == null) {
				shortcutsMenu = new ListMenuView(this);
				shortcutsMenu.setX(-GfxUtils.screenWidth);
				shortcutsMenu
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								mainContainer.getHeight()
										- MenuRow.menuRowHeight));
				shortcutsMenu.populateMenu(this, prepareRowsForShortcutsMenu());
				// The keyboard preview reports edits to this menu, so shortcut text typed on the
				// preview reaches the shortcut rows.
				ime.editTextChangedListener = shortcutsMenu;
				mainContainer.addView(shortcutsMenu);
			}
			currentSubmenu = shortcutsMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("buttonStyle") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (buttonStyleMenu == null) {
				buttonStyleMenu = new ListMenuView(this);
				buttonStyleMenu.setX(-GfxUtils.screenWidth);
				buttonStyleMenu
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								mainContainer.getHeight()
										- MenuRow.menuRowHeight));
				buttonStyleMenu.populateMenu(this,
						prepareRowsForButtonStyleMenu());
				mainContainer.addView(buttonStyleMenu);
			}
			currentSubmenu = buttonStyleMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("font") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (fontMenu == null) {
				fontMenu = new ListMenuView(this);
				fontMenu.setX(-GfxUtils.screenWidth);
				fontMenu.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, mainContainer
								.getHeight() - MenuRow.menuRowHeight));
				fontMenu.populateMenu(this, prepareRowsForFontMenu());
				mainContainer.addView(fontMenu);
			}
			currentSubmenu = fontMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("keySound") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (keySoundMenu == null) {
				keySoundMenu = new ListMenuView(this);
				keySoundMenu.setX(-GfxUtils.screenWidth);
				keySoundMenu.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, mainContainer
								.getHeight() - MenuRow.menuRowHeight));
				keySoundMenu.populateMenu(this, prepareRowsForKeySoundMenu());
				mainContainer.addView(keySoundMenu);
			}
			currentSubmenu = keySoundMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("background") && isMainMenuActive) {
			isMainMenuActive = false;
			titleTv.setText(customization.tags.get(tag));

			if (backgroundMenu == null) {
				backgroundMenu = new GridMenuView(this);

				backgroundMenu.setX(-GfxUtils.screenWidth);

					backgroundMenu
							.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									mainContainer.getHeight()
											- MenuRow.menuRowHeight));
					backgroundMenu.populateMenu(this, "background");
					
					mainContainer.addView(backgroundMenu);
					
					// Called while currentSubmenu does not yet point at the new grid, so
					// updateNativeAdLayout swaps in a rebuilt grid that it parks off-screen; the
					// next lines then make that replacement the current submenu.
					updateNativeAdLayout();
			}
			currentSubmenu = backgroundMenu;
			goToSubmenu();

		} else if (tag.equalsIgnoreCase("textColor") && isMainMenuActive) {
			isMainMenuActive = false;
			// This row is tagged "textColor", but its title text comes from the "keyColor" entry,
			// the same key that labels the row in the main menu.
			titleTv.setText(customization.tags.get("keyColor"));

			if (textColorMenu == null) {
				textColorMenu = new GridMenuView(this);
				textColorMenu.setX(-GfxUtils.screenWidth);
				textColorMenu.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, mainContainer
								.getHeight() - MenuRow.menuRowHeight));
				textColorMenu.populateMenu(this, "textColor");
				mainContainer.addView(textColorMenu);
			}
			currentSubmenu = textColorMenu;
			goToSubmenu();

		} else if (tag.startsWith("language-")) {
			// For example, "language-en" gives the code "en". The stored code is compared ignoring
			// case, and an empty default means the first choice always counts as a change.
			String languageCode = tag.substring("language-".length());

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			if (!prefs.getString(
					getString(R.string._key_SelectedLanguageCode_), "")
					.equalsIgnoreCase(languageCode)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(
						getString(R.string._key_SelectedLanguageCode_),
						languageCode);
				editor.apply();

				// The shortcut, button-style and key-sound menus hold text loaded for the old
				// language, so they are dropped. They are rebuilt by processClick the next time
				// they are opened.
				customization.fillCustomization(this);
				mainContainer.removeView(shortcutsMenu);
				shortcutsMenu = null;
				mainContainer.removeView(buttonStyleMenu);
				buttonStyleMenu = null;
				mainContainer.removeView(keySoundMenu);
				keySoundMenu = null;

				if (titleTv != null) {
					titleTv.setText(customization.tags.get("language"));
				}
				// The flag is raised before the preview is rebuilt and again after it, so it is
				// still set when recreatePreview returns, whatever building the preview does with
				// it.
				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;
			}

		} else if (tag.startsWith("buttonStyle-")) {
			// Integer.parseInt throws NumberFormatException if the part after the prefix is not a
			// whole number; the rows built in prepareRowsForButtonStyleMenu always append a
			// number.
			int selectedKeyTemplate = Integer.parseInt(tag
					.substring("buttonStyle-".length()));

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			// A default of -1 never matches a real template number, so the first choice is always
			// saved.
			if (prefs.getInt(
					getString(R.string._key_SelectedKeyTemplateNumber_), -1) != selectedKeyTemplate) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(
						getString(R.string._key_SelectedKeyTemplateNumber_),
						selectedKeyTemplate);
				editor.apply();

				customization.fillCustomization(this);

				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;
			}
		} else if (tag.startsWith("font-")) {
			int selectedTypefaceIndex = Integer.parseInt(tag
					.substring("font-".length()));

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			if (prefs.getInt(getString(R.string._key_SelectedTypefaceIndex_),
					-1) != selectedTypefaceIndex) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(
						getString(R.string._key_SelectedTypefaceIndex_),
						selectedTypefaceIndex);
				editor.apply();

				customization.fillCustomization(this);

				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;
			}
		} else if (tag.startsWith("keySound-")) {
			// The sound name, such as "sound2", is both the stored preference and the name used to
			// look up the raw clip and the row icon.
			String selectedSoundName = tag.substring("keySound-".length());

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			if (!prefs.getString(
					getString(R.string._key_SelectedSoundName_), "")
					.equalsIgnoreCase(selectedSoundName)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string._key_SelectedSoundName_),
						selectedSoundName);
				editor.apply();

				customization.fillCustomization(this);
				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;

				// Plays the chosen clip only when the choice changed; tapping the already selected
				// sound plays nothing.
				maybePlaySound(selectedSoundName);
			}
		} else if (tag.startsWith("background-")) {
			String selectedBackgroundString = tag.substring("background-"
					.length());
			int selectedBackgroundNumber = Integer
					.parseInt(selectedBackgroundString);

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			if (prefs.getInt(
					getString(R.string._key_SelectedBackgroundNumber_), -1) != selectedBackgroundNumber) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(
						getString(R.string._key_SelectedBackgroundNumber_),
						selectedBackgroundNumber);
				// a new background resets the key template and text color
				editor.remove(getString(R.string._key_SelectedKeyTemplateNumber_));
				editor.remove(getString(R.string._key_SelectedTextColor_));
				editor.apply();

				// The removed keys invalidate the selection marks in the button-style and colour
				// menus, so both are thrown away and rebuilt from the new state on their next
				// open.
				if (buttonStyleMenu != null) {
					mainContainer.removeView(buttonStyleMenu);
					buttonStyleMenu = null;
				}
				if (textColorMenu != null) {
					mainContainer.removeView(textColorMenu);
					textColorMenu = null;
				}

				customization.fillCustomization(this);

				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;
			}

		} else if (tag.startsWith("textColor-")) {
			String selectedTextColorString = tag.substring("textColor-"
					.length());
			int selectedTextColor = Integer.parseInt(selectedTextColorString);

			SharedPreferences prefs = getSharedPreferences(
					getString(R.string.prefs_name), Context.MODE_PRIVATE);
			// Like the other numeric selections, -1 is the missing-value default, so a colour
			// stored as -1 would never be treated as unchanged.
			if (prefs.getInt(getString(R.string._key_SelectedTextColor_), -1) != selectedTextColor) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(getString(R.string._key_SelectedTextColor_),
						selectedTextColor);
				editor.apply();

				customization.fillCustomization(this);

				CustomIME.triggerImeRecreation = true;
				recreatePreview();
				CustomIME.triggerImeRecreation = true;
			}
		}
	}

	/**
	 * Rebuilds the main menu from the current Customization so its right-hand icons, colour and
	 * typeface match the latest selections. The old menu is emptied and removed first, so only one
	 * main menu is ever in the container. It is then parked off-screen for the caller to place or
	 * animate.
	 */
	private void recreateMainMenu() {
		if (mainMenu != null) {
			mainMenu.removeAllViews();
			mainContainer.removeView(mainMenu);
		}
		mainMenu = new ListMenuView(this);
		mainMenu.setX(-GfxUtils.screenWidth);
		mainMenu.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mainMenu.populateMenu(this, prepareRowsForMainMenu());
		
		// On the first call, from the splash runnable, mainContainer has not been looked up yet;
		// later calls reuse the stored container.
		if(mainContainer == null) mainContainer = (FrameLayout) findViewById(R.id.settings_container);
		
		mainContainer.addView(mainMenu);
	}

	@SuppressLint("NewApi")
	private void goToSubmenu() {
		ObjectAnimator titleEnteringObjectAnimator = ObjectAnimator.ofFloat(
				menuTitleRowView, "translationY", -menuTitleRowView.getHeight(),
				0);
		titleEnteringObjectAnimator.setDuration(300);
		titleEnteringObjectAnimator.setStartDelay(300);
		titleEnteringObjectAnimator.start();

		ObjectAnimator menuShrinking = ObjectAnimator.ofPropertyValuesHolder(
				mainMenu, PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
				PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
		menuShrinking.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mainMenu.setScaleX(1);
				mainMenu.setScaleY(1);
				mainMenu.setX(-GfxUtils.screenWidth);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		menuShrinking.setDuration(300).start();

		ObjectAnimator submenuEnteringObjectAnimator = ObjectAnimator
				.ofPropertyValuesHolder(currentSubmenu,
						PropertyValuesHolder.ofFloat("translationX",
								-GfxUtils.screenWidth, 0), PropertyValuesHolder
								.ofFloat("translationY", 0,
										MenuRow.menuRowHeight));
		submenuEnteringObjectAnimator.setStartDelay(300);
		submenuEnteringObjectAnimator.setDuration(500);
		submenuEnteringObjectAnimator.start();

		// Posted so the scroll runs after the submenu has been laid out; scrolling earlier would
		// have no measured children to reach.
		currentSubmenu.post(new Runnable() {
			@Override
			public void run() {
				View viewToScroll = currentSubmenu
						.findViewById(R.id.menu_container);
				if (viewToScroll instanceof RecyclerView) {
					RecyclerView rc = (RecyclerView) viewToScroll;
					rc.setNestedScrollingEnabled(true);

					int startAtPosition = 0;
					RecyclerView.Adapter adapter = rc.getAdapter();
					if (adapter instanceof BackgroundsAdapter) {
						// Turns the selected grid item into a row index. For example, item 14 with
						// 3 columns is row 4, and after the adjustment below the list scrolls to
						// position 6.
						startAtPosition = ((BackgroundsAdapter) rc.getAdapter()).selectedItem / BackgroundsAdapter.NUM_OF_COLUMNS;
						// shift past the extra rows placed earlier in the list
						if (startAtPosition > 3)
							startAtPosition += 2;
						else if (startAtPosition > 1)
							++startAtPosition;
					} else if (adapter instanceof ColorsAdapter) {
						startAtPosition = ((ColorsAdapter) rc.getAdapter()).selectedItem;
					}
					rc.scrollToPosition(startAtPosition);
				} else {
					// Non-recycler menus restore their own saved scroll offset, scrollPos, rather
					// than scrolling to the selection.
					viewToScroll.scrollTo(currentSubmenu.getLeft(),
							currentSubmenu.scrollPos);
				}
			}
		});

		isMainMenuActive = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// During the splash there is no menu yet, so back leaves as it does from the main menu.
		if (!isMainMenuActive && mainMenu != null) {
			// Must run before the animations below, because they target the newly created mainMenu
			// object.
			recreateMainMenu();

			ObjectAnimator titleExitingObjectAnimator = ObjectAnimator
					.ofFloat(menuTitleRowView, "translationY", 0,
							-MenuRow.menuRowHeight);
			titleExitingObjectAnimator.setDuration(300);
			titleExitingObjectAnimator.start();

			ObjectAnimator submenuExitingObjectAnimator = ObjectAnimator
					.ofPropertyValuesHolder(currentSubmenu,
							PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
							PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
			submenuExitingObjectAnimator.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					currentSubmenu.setScaleX(1);
					currentSubmenu.setScaleY(1);
					currentSubmenu.setX(-GfxUtils.screenWidth);
					// Also clears currentSubmenu, which is why the lines above use it before this
					// call.
					hideAllSubmenus();
					
					// exit interstitial
					mainMenu.postDelayed(new Runnable() {
					    @Override
					    public void run() {
							AdHelper.getInstance(MainActivity.this).showInterstitalForActionName("IzlazSettings");
							justCameFromInterstitial = true;
					    }
					}, 400);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			submenuExitingObjectAnimator.setDuration(300).start();

			// Reset explicitly so the slide-in starts off-screen at full size, whatever state an
			// earlier animation left.
			mainMenu.setTranslationX(-GfxUtils.screenWidth);
			mainMenu.setScaleX(1);
			mainMenu.setScaleY(1);
			ObjectAnimator mainMenuEnteringObjectAnimator = ObjectAnimator
					.ofFloat(mainMenu, "translationX", -GfxUtils.screenWidth, 0);
			mainMenuEnteringObjectAnimator.setStartDelay(300);
			mainMenuEnteringObjectAnimator.setDuration(500);
			mainMenuEnteringObjectAnimator.start();

			isMainMenuActive = true;

			// Ends any editing in a list submenu, such as the shortcuts menu, as the user leaves
			// it.
			if (currentSubmenu instanceof ListMenuView) {
				((ListMenuView)currentSubmenu).deactivateEditing();
			}
			keyboardPreviewContainer
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			hideSystemUI();
		} else {
			// From the main menu, or during the splash, back sets the backClicked and finish flags
			// and asks AdHelper for its exit interstitial; this method itself never calls
			// finish().
			backClicked = true;
			finish = true;
			AdHelper.getInstance(this).showAppExitInterstitial();
			
		}
	}

	/**
	 * Builds the seven main-menu rows in a fixed order, each tagged with the name that
	 * processClick uses to open its submenu. Icons are found by resource name from the current
	 * selection, for example "flag_" plus the language code or "key_3_icon". getIdentifier returns
	 * 0 when no drawable matches.
	 */
	private MenuRow[] prepareRowsForMainMenu() {
		Customization customization = Customization.getInstance(this);

		int numOfRows = 7;
		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new MenuRow();
			rows[i].isMainMenu = true;
		}

		rows[0].tag = "language";
		rows[0].leftText = customization.tags.get("language");
		rows[0].rightImageResId = getResources().getIdentifier(
				"flag_" + customization.selectedLanguageCode, "drawable",
				getPackageName());
		rows[1].tag = "shortcuts";
		rows[1].leftText = customization.tags.get("shortcuts");
		rows[1].rightImageResId = R.drawable.icon_numbers;
		rows[2].tag = "background";
		rows[2].leftText = customization.tags.get("background");
		rows[2].rightImageResId = getResources().getIdentifier(
				"background_" + customization.selectedBackground + "_icon",
				"drawable", getPackageName());
		rows[3].tag = "buttonStyle";
		rows[3].leftText = customization.tags.get("buttonStyle");
		rows[3].rightImageResId = getResources().getIdentifier(
				"key_" + customization.selectedKeyTemplate + "_icon",
				"drawable", getPackageName());
		rows[4].tag = "textColor";
		rows[4].leftText = customization.tags.get("keyColor");
		// The colour row shows a swatch of the chosen text colour instead of an icon; the font row
		// below shows its label in the chosen typeface and colour.
		rows[4].rightImageColor = customization.selectedTextColor;
		rows[5].tag = "font";
		rows[5].leftText = customization.tags.get("font");
		rows[5].typeface = customization.selectedTypeface;
		rows[5].rightImageColor = customization.selectedTextColor;
		rows[6].tag = "keySound";
		rows[6].leftText = customization.tags.get("keySound");
		rows[6].rightImageResId = getResources().getIdentifier(
				customization.selectedSoundName, "drawable", getPackageName());

		return rows;
	}

	/**
	 * Makes one row per language in customization.languages, in the key set's iteration order.
	 * Each row's tag is "language-" plus the code, and the current code, compared ignoring case,
	 * is marked selected.
	 */
	private MenuRow[] prepareRowsForLanguageMenu() {
		Customization customization = Customization.getInstance(this);

		Set<String> allKeysSet = customization.languages.keySet();
		int numOfRows = allKeysSet.size();

		String[] allKeys = new String[numOfRows];
		allKeysSet.toArray(allKeys);
		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			String key = allKeys[i];
			rows[i] = new MenuRow();

			rows[i].tag = "language-" + key;
			rows[i].leftText = customization.languages.get(key);
			rows[i].rightImageResId = getResources().getIdentifier("flag_" + key, "drawable",
					getPackageName());
			rows[i].isSelected = customization.selectedLanguageCode
					.equalsIgnoreCase(key);
		}
		return rows;
	}

	/**
	 * Ten rows for the digit keys 1 to 9 and then 0; the tenth row's number wraps to 0. The left
	 * text comes from customization.shortcuts, indexed in the same order, so that array needs at
	 * least ten entries.
	 */
	private MenuRow[] prepareRowsForShortcutsMenu() {
		Customization customization = Customization.getInstance(this);
		
		int numOfRows = 10;
		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			int orderNum = i + 1;
			if (orderNum > 9)
				orderNum = 0;
			String orderNumString = String.valueOf(orderNum);
			rows[i] = new MenuRow();
			rows[i].tag = "shortcuts-" + orderNumString;
			rows[i].leftText = customization.shortcuts[i];
			rows[i].rightText = orderNumString;
			rows[i].rightImageColor = customization.selectedTextColor;
		}
		return rows;
	}

	/**
	 * The row count is found by probing drawables key_1_icon, key_2_icon and so on until one is
	 * missing. For example, if key_1 to key_6 exist, the loop stops at 7 and six rows are built.
	 * Tags run from "buttonStyle-1" upward, matching the numbers processClick parses.
	 */
	private MenuRow[] prepareRowsForButtonStyleMenu() {
		Customization customization = Customization.getInstance(this);
		
		int numOfRows = 0;
		do {
			numOfRows = numOfRows + 1;
		} while (getResources().getIdentifier("key_" + numOfRows + "_icon",
				"drawable", getPackageName()) > 0);
		numOfRows = numOfRows - 1;
		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			int orderNum = i + 1;
			int resId = getResources().getIdentifier("key_" + orderNum + "_icon",
					"drawable", getPackageName());
			rows[i] = new MenuRow();
			rows[i].tag = "buttonStyle-" + orderNum;
			rows[i].leftText = customization.tags.get("buttonStyle") + " "
					+ orderNum;
			rows[i].rightImageResId = resId;
			rows[i].isSelected = customization.selectedKeyTemplate == orderNum;
		}
		return rows;
	}

	/**
	 * The names come from customization.allFontsInfo and the typefaces from a freshly built Fonts
	 * list, both at index i, so the two lists must be in the same order and Customization's must
	 * be at least as long. The fresh list is also kept in the allFontsInfo field.
	 */
	private MenuRow[] prepareRowsForFontMenu() {
		Customization customization = Customization.getInstance(this);

		Fonts allFonts = new Fonts();
		allFontsInfo = allFonts.getAllFonts();
		int numOfRows = allFontsInfo.length;

		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			rows[i] = new MenuRow();
			rows[i].tag = "font-" + i;
			rows[i].leftText = customization.allFontsInfo[i].fontName;
			rows[i].typeface = Typeface.create(allFontsInfo[i].fontFamily, allFontsInfo[i].textStyleInt);
			rows[i].isSelected = customization.selectedTypefaceIndex == i;
		}
		return rows;
	}

	/**
	 * Counts the consecutive entries sound1, sound2 and so on in the tags map. For example, with
	 * sound1 to sound4 present, the loop stops at 5 and four rows are built. A gap in the
	 * numbering ends the count early.
	 */
	private MenuRow[] prepareRowsForKeySoundMenu() {
		Customization customization = Customization.getInstance(this);

		int numOfRows = 0;
		do {
			numOfRows = numOfRows + 1;
		} while (customization.tags.containsKey("sound" + numOfRows));
		numOfRows = numOfRows - 1;
		MenuRow[] rows = new MenuRow[numOfRows];
		for (int i = 0; i < numOfRows; i++) {
			String soundName = "sound" + (i + 1);
			String soundValue = customization.tags.get(soundName);
			rows[i] = new MenuRow();
			rows[i].tag = "keySound-" + soundName;
			rows[i].leftText = soundValue;
			rows[i].rightImageResId = getResources().getIdentifier(soundName,
					"drawable", getPackageName());
			rows[i].isSelected = customization.selectedSoundName
					.equalsIgnoreCase(soundName);
		}
		return rows;
	}

	/**
	 * Builds a full-screen dialog whose text is two string resources with the app name in bold
	 * between them, rendered through Html.fromHtml. An unknown dialog kind leaves the text empty.
	 * The close button only dismisses. A cancel, such as back, also calls refreshViews to bring
	 * immersive mode back.
	 */
	private void showTutorialDialog(int whichDialog) {

		String buttonText = Customization.getInstance(this).tags
				.get("tutorial1btn");
		String text = "";
		switch (whichDialog) {
		case DIALOG_ENABLE_KEYBOARD:
			text += getString(R.string.tutorial_text_a_1_of_2) + "<br/><b>"
					+ getString(R.string.app_name) + "</b><br/>"
					+ getString(R.string.tutorial_text_a_2_of_2);
			break;
		case DIALOG_SELECT_KEYBOARD:
			text += getString(R.string.tutorial_text_b_1_of_2) + "<br/><b>"
					+ getString(R.string.app_name) + "</b><br/>"
					+ getString(R.string.tutorial_text_b_2_of_2);
			break;
		}

		alertDialog = new Dialog(this, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		alertDialog.setContentView(R.layout.layout_tutorial);
		((TextView) alertDialog.findViewById(R.id.tutorial_button_text))
				.setText(buttonText);
		((TextView) alertDialog.findViewById(R.id.tutorial_text)).setText(Html
				.fromHtml(text));
		alertDialog.findViewById(R.id.tutorial_close_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
		alertDialog.findViewById(R.id.tutorial_button).setTag(whichDialog);
		alertDialog.findViewById(R.id.tutorial_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog kind stored in the view tag picks the action: open the
						// input-method settings, or show the system keyboard picker.
						switch ((Integer) v.getTag()) {
						case DIALOG_ENABLE_KEYBOARD:
							enableKeyboard(v);
							break;
						case DIALOG_SELECT_KEYBOARD:
							setKeyboardAsDefault(v);
							break;
						}
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refreshViews();
			}
		});

		alertDialog.show();
	}

	/**
	 * Opens the system input-method settings for a result, so onActivityResult runs when the user
	 * comes back.
	 */
	public void enableKeyboard(View v) {
		startActivityForResult(new Intent(
				Settings.ACTION_INPUT_METHOD_SETTINGS),
				ENABLE_KEYBOARD_REQUEST_CODE);
	}

	/**
	 * Opens the system picker where the user chooses the default keyboard; a short error toast is
	 * shown if no InputMethodManager is returned.
	 */
	public void setKeyboardAsDefault(View v) {
		InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imeManager != null) {
			imeManager.showInputMethodPicker();
		} else {
			Toast.makeText(getApplicationContext(), "Error",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Walks the enabled input methods. With checkOnlyIfIsEnabled set, the result is true if any of
	 * them belongs to this package. Otherwise it finds the enabled method whose id matches the
	 * secure default-input-method setting, and the result is whether that method is this
	 * package's. A default that is not in the enabled list gives false.
	 */
	private static boolean isOurKeyboardEnabledAndOrDefault(Context context,
			boolean checkOnlyIfIsEnabled) {
		boolean result = false;
		List<InputMethodInfo> inputMethodProperties = ((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.getEnabledInputMethodList();
		String defaultInputMethod = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		String packageName = context.getPackageName();
		InputMethodInfo imi;
		for (int i = 0, n = inputMethodProperties.size(); i < n; i++) {
			imi = inputMethodProperties.get(i);
			if (checkOnlyIfIsEnabled) {
				if (imi.getPackageName().equals(packageName)) {
					result = true;
				}
			} else {
				if (imi.getId().equals(defaultInputMethod)) {
					result = imi.getPackageName().equals(packageName);
				}
			}
		}
		return result;
	}

	public static boolean isOurKeyboardEnabled(Context context) {
		return isOurKeyboardEnabledAndOrDefault(context, true);
	}

	public static boolean isOurKeyboardEnabledAndDefault(Context context) {
		return isOurKeyboardEnabledAndOrDefault(context, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ENABLE_KEYBOARD_REQUEST_CODE) {
			// Shown when the user returns from the settings screen, whatever the result code,
			// before the keyboard state is checked again.
			AdHelper.getInstance(this).showInterstitalForActionName("TakeMeThere");
			tryToShowTutorialDialogs();
		}
	}

	/**
	 * getIdentifier returns 0 when no raw resource has this name, so sounds without a clip are
	 * skipped silently.
	 */
	private void maybePlaySound(String selectedSoundname) {
		int resId = getResources().getIdentifier(selectedSoundname, "raw",
				getPackageName());
		if (resId > 0) {
			playSound(resId);
		}
	}

	/**
	 * Releases any earlier player first, so only one MediaPlayer exists at a time and rapid taps
	 * restart rather than overlap. MediaPlayer.create returns null if the clip cannot be prepared.
	 */
	private void playSound(final int soundClipResId) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = MediaPlayer.create(this, soundClipResId);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	/**
	 * Inner class, so each broadcast runs the tutorial check on this activity; the intent filter
	 * in onStart already limits it to input-method changes.
	 */
	public class InputMethodChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_INPUT_METHOD_CHANGED.equalsIgnoreCase(intent
					.getAction())) {
				tryToShowTutorialDialogs();
			}
		}
	}

	/**
	 * Before the background grid exists, this only records that native ads are available, and the
	 * grid is built with them on first open. Afterwards it replaces the grid with a freshly
	 * populated one. The new grid keeps the open state: it becomes currentSubmenu if the old one
	 * was, otherwise it is parked off-screen.
	 */
	public void updateNativeAdLayout() {
        boolean isCurrentSubmenu = true;
         if (backgroundMenu == null){
			             this.nativeAdsAvailable=true;
         }else{

         isCurrentSubmenu = (currentSubmenu==backgroundMenu);
         mainContainer.removeView(backgroundMenu);
         backgroundMenu = new GridMenuView(this);

         // Placed one row down directly, since the replacement grid does not go through the
         // submenu slide-in that would otherwise set this offset.
         backgroundMenu.setY(MenuRow.menuRowHeight); // Menurow height

         backgroundMenu.setLayoutParams(new FrameLayout.LayoutParams(
                 FrameLayout.LayoutParams.MATCH_PARENT,
                 mainContainer.getHeight() - MenuRow.menuRowHeight));
         backgroundMenu.populateMenu(this, "background");
         mainContainer.addView(backgroundMenu);


         if(!isCurrentSubmenu){
             backgroundMenu.setX(-GfxUtils.screenWidth);
         }else{
             currentSubmenu = backgroundMenu;
         }
}
     }



}
