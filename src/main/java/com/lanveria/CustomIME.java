/*
 * Implements a soft keyboard as an Android input method service. createInputView builds language
 * and symbol keyboards from XML layouts and stacks their lower-case, upper-case and symbol views
 * in one container, together with a long-press popup, a click-animation overlay and an emoji panel
 * that is reused across rebuilds. Every touch on the container goes through doTouch, which maps
 * the position to a key, highlights it, and on release commits text, toggles panels or cycles the
 * case. A handler delays the long-press action and repeats deletion while delete is held. Text
 * goes to the current input connection, or, when there is none, to an EditTextChangedListener, and
 * many fields hold touch state that these methods read and reset in a fixed order.
 */
package com.lanveria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.inputmethodservice.InputMethodService;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.parsers.KeyboardXmlParser;

public class CustomIME extends InputMethodService {

	public static final String LOG_TAG = "CustomIME";

	/**
	 * Used both for the container height and for turning touch y into a fraction of the keyboard
	 * in doTouch, so the two agree only while both use this ratio.
	 */
	public static final float KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO = 0.40f;

	/**
	 * Values of activeKeyboardInt, which tell showActiveKeyboard which of the two keyboards to
	 * display.
	 */
	static final int KEYBOARD_LANGUAGE = 1;
	static final int KEYBOARD_SYM = 2;

	public static final String KEYBOARD_NAME_DEFAULT_KEYBOARD = "DefaultKeyboard";
	public static final String KEYBOARD_NAME_DOT_KEYBOARD = "DotKeyboard";
	public static final String KEYBOARD_NAME_EMAIL_KEYBOARD = "EmailKeyboard";
	public static final String KEYBOARD_NAME_TWITTER_KEYBOARD = "TwitterKeyboard";

	/**
	 * Values of keyState; switchCapsState cycles sentence, lower, upper and back to sentence.
	 */
	static final int KEY_STATE_LOWER_CASE = 1;
	static final int KEY_STATE_UPPER_CASE = 2;
	static final int KEY_STATE_SENTENCE_CASE = 3;

	/**
	 * Largest horizontal scroll, in pixels, between press and release on the emoji strip for the
	 * release to count as a tap.
	 */
	static final int CLICK_THRESHOLD = 20;

	/**
	 * Holds all three keyboard views at once; showActiveKeyboard makes exactly one of them
	 * visible.
	 */
	LinearLayout keyboardContainer;
	ViewGroup lowerCaseKeyboardView;
	ViewGroup upperCaseKeyboardView;
	ViewGroup symKeyboardView;
	/**
	 * The visible view among the three; doTouch looks up keys, the space cursor image and the caps
	 * image inside it.
	 */
	ViewGroup activeKeyboardView;
	Context context;

	AdditionalKeyboardView additionalViewCreator;
	FrameLayout additionalView;

	/**
	 * Emoji under the finger at ACTION_DOWN on the emoji strip; a release commits only when it
	 * matches this value, and it is cleared after a commit.
	 */
	String selectedEmoji;

	EmoViewCreator emoViewCreator;
	FrequentlyUsedEmojis frequentlyUsedEmojis;
	FrameLayout emoView;
	ImageView emoDeleteKeyIV;
	HorizontalScrollView emoHsv;
	/**
	 * Emoji key view recorded the first time one is touched, so the layout key can reset its
	 * highlight when it closes the emoji panel.
	 */
	View emoKey;

	Customization customization;
	RelativeLayout inputView;
	
	KeyboardView languageKeyboardViewCreator;
	KeyboardView symKeyboardViewCreator;
	KeyboardView activeKeyboardViewCreator;
	
	Keyboard languageKeyboard;
	Keyboard symKeyboard;
	Keyboard activeKeyboard;

	Fonts.FontInfo[] allFontsInfo;

	MediaPlayer mediaPlayer;

	/**
	 * One of the KEY_STATE_ values; each rebuild starts it in sentence case.
	 */
	int keyState;
	int activeKeyboardInt;
	int keyboardHeight;

	View.OnTouchListener touchListener;
	/**
	 * Key view highlighted by the previous touch event; doTouch resets its background when the
	 * finger moves elsewhere or lifts.
	 */
	View lastTouchedView;
	/**
	 * Main key whose popup is open; it stays in the special colour until release.
	 */
	View lastMainTouchedView;
	/**
	 * Latest touched key as {key index, row index}; showAdditionalKeys reads it when the long
	 * press fires.
	 */
	int[] lastTouchedKeys;
	/**
	 * Limits the pop animation to one per press: set on ACTION_DOWN and cleared when an animation
	 * ends.
	 */
	boolean mayShowClickAnimation;

	ImageView additionalSpaceKeyIV;
	boolean isAdditionalSpaceKeyViewVisible;
	/**
	 * Set when a long press on a number key inserted a shortcut, so the release of that press does
	 * not also type the digit.
	 */
	boolean isPastingShortcut;

	/**
	 * Sub-keys of the long-pressed key; doTouch reads a popup key from here by the index in
	 * touchedKeys[0] when the row index is negative.
	 */
	Keyboard.Key[] currentAdditionalKeys;

	final Handler handler = new Handler();
	/**
	 * Posted 500 ms after ACTION_DOWN and removed on ACTION_UP, so it runs only for a press held
	 * that long.
	 */
	Runnable longClickRunnable;
	static final long TIME_FOR_LONG_CLICK = 500L;

	/**
	 * Reposts itself every DELETE_PERIOD while holdingDeleteKey is true; a release removes it.
	 */
	Runnable deleteRunnable;
	static final long DELETE_PERIOD = 100L;
	int currentTextLength;
	/**
	 * True once a repeat is scheduled, so further move events over the delete key do not start a
	 * second chain; cleared on release.
	 */
	boolean deleteRunnableCalled = false;
	/**
	 * True only while the body of deleteRunnable runs.
	 */
	boolean isDeleteRunning = false;
	/**
	 * Set by a press on a delete key, cleared on any release; the repeat chain stops at its next
	 * run after this is cleared.
	 */
	boolean holdingDeleteKey = false;

	/**
	 * Scroll offset of the emoji strip at ACTION_DOWN, compared at release against
	 * CLICK_THRESHOLD.
	 */
	int hsvInitialScroll;

	/**
	 * Overlay that shows an enlarged copy of the pressed key during showClickAnimation.
	 */
	FrameLayout touchedKeyForAnimation;
	boolean isClickAnimationActive = false;
	ImageView clickView;

	/**
	 * Static, so the flag outlives one input view; set on an orientation change and cleared
	 * whenever createInputView runs, while onStartInputView and onShowInputRequested rebuild the
	 * view when it is set.
	 */
	static boolean triggerImeRecreation = false;

	/**
	 * In sentence case this chooses between the upper-case and lower-case view; it is refreshed
	 * from the editor's caps mode after touch events.
	 */
	public boolean sentenceCaseShouldBeUpper;

	// Defines how CustomIME interacts with EditText of activity that is using
	// CustomIME.
	public EditTextChangedListener editTextChangedListener;

	/**
	 * Last seen orientation; onConfigurationChanged rebuilds the view only when a new value
	 * differs from it.
	 */
	int orientation;
	
	public CustomIME(){
		try{
			// If reading resources fails here the field keeps 0, which differs from the portrait
			// and landscape values a later configuration change reports.
			orientation = getResources().getConfiguration().orientation;
		}catch(Exception e){
			Log.i(LOG_TAG, "Orijentaciju nije mogla biti pokupljena.");
		}
	}
	
	@Override
	public void onDestroy() {
		Log.wtf(LOG_TAG, "usao u onDestroy !!!");
		// The null token removes every pending callback, so no long press or delete repeat runs
		// after the service is destroyed.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds all keyboard state and views from the current customization and returns a new root
	 * layout; context must already be set, as onCreateInputView does. A repeated call keeps the
	 * emoji panel view and the two runnables but replaces everything else.
	 */
	public RelativeLayout createInputView() {
		triggerImeRecreation = false;
		GfxUtils.init(context);
		// Clears the old root so the reused emoji panel loses its parent before it is added to the
		// new root; a view that still has a parent cannot be added to another.
		if (inputView != null) {
			inputView.removeAllViews();
		}

		if (frequentlyUsedEmojis == null) {
			frequentlyUsedEmojis = FrequentlyUsedEmojis.getInstance();
		}

		// Each rebuild starts in sentence case with a capital first letter.
		keyState = KEY_STATE_SENTENCE_CASE;
		sentenceCaseShouldBeUpper = true;

		// Get Customization instance and fill it with proper customization
		// values
		customization = Customization.getInstance(context);
		customization.fillCustomization(context);

		if (allFontsInfo == null) {
			Fonts allFonts = new Fonts();
			allFontsInfo = allFonts.getAllFonts();
		}

		activeKeyboardInt = KEYBOARD_LANGUAGE;

		// For example a 2000-pixel-high screen gives an 800-pixel keyboard.
		keyboardHeight = (int) (KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO * GfxUtils.screenHeight);

		// Only the upper rows depend on the selected language; the symbol rows and the four
		// last-row variants are shared files.
		Keyboard languageKeyboardUpperRows = KeyboardXmlParser
				.getKeyboardFromFile(context, "keyboard_"
						+ customization.selectedLanguageCode + ".xml");
		Keyboard symKeyboardUpperRows = KeyboardXmlParser.getKeyboardFromFile(
				context, "keyboard_sym.xml");
		// Reads all unique last rows for all layouts
		Keyboard lastRowDefaultKeyboard = KeyboardXmlParser
				.getKeyboardFromFile(context, "last_default.xml");
		Keyboard lastRowDotKeyboard = KeyboardXmlParser.getKeyboardFromFile(
				context, "last_dot.xml");
		Keyboard lastRowEmailKeyboard = KeyboardXmlParser.getKeyboardFromFile(
				context, "last_email.xml");
		Keyboard lastRowTwitterKeyboard = KeyboardXmlParser.getKeyboardFromFile(
				context, "last_twitter.xml");

		// The upper rows are added with an empty name and false, each last-row variant with its
		// name and true; onStartInputView later picks one variant by name with activateLastRow,
		// and initKeyPositions runs only after all rows are added.
		languageKeyboard = new Keyboard();
		languageKeyboard.addKeyboard(languageKeyboardUpperRows, "", false);
		languageKeyboard.addKeyboard(lastRowDefaultKeyboard, CustomIME.KEYBOARD_NAME_DEFAULT_KEYBOARD, true);
		languageKeyboard.addKeyboard(lastRowDotKeyboard, CustomIME.KEYBOARD_NAME_DOT_KEYBOARD, true);
		languageKeyboard.addKeyboard(lastRowEmailKeyboard, CustomIME.KEYBOARD_NAME_EMAIL_KEYBOARD, true);
		languageKeyboard.addKeyboard(lastRowTwitterKeyboard, CustomIME.KEYBOARD_NAME_TWITTER_KEYBOARD, true);
		languageKeyboard.initKeyPositions();
		
		// The symbol keyboard receives the same last-row Keyboard objects as the language
		// keyboard.
		symKeyboard = new Keyboard();
		symKeyboard.addKeyboard(symKeyboardUpperRows, "", false);
		symKeyboard.addKeyboard(lastRowDefaultKeyboard, KEYBOARD_NAME_DEFAULT_KEYBOARD, true);
		symKeyboard.addKeyboard(lastRowDotKeyboard, KEYBOARD_NAME_DOT_KEYBOARD, true);
		symKeyboard.addKeyboard(lastRowEmailKeyboard, KEYBOARD_NAME_EMAIL_KEYBOARD, true);
		symKeyboard.addKeyboard(lastRowTwitterKeyboard, KEYBOARD_NAME_TWITTER_KEYBOARD, true);
		symKeyboard.initKeyPositions();
		
		languageKeyboardViewCreator = new KeyboardView(context, languageKeyboard,
				customization);
		symKeyboardViewCreator = new KeyboardView(context, symKeyboard,
				customization);
		
		// activeKeyboardInt was just set to KEYBOARD_LANGUAGE, so this selects the language
		// keyboard.
		switch (activeKeyboardInt) {
		case KEYBOARD_SYM:
			activeKeyboard = symKeyboard;
			activeKeyboardViewCreator = symKeyboardViewCreator;
			break;
		case KEYBOARD_LANGUAGE:
		default:
			activeKeyboard = languageKeyboard;
			activeKeyboardViewCreator = languageKeyboardViewCreator;
			break;
		}
		
		// Created once and kept across rebuilds, so the instance that doTouch posts is the one it
		// later removes.
		if (longClickRunnable == null) {
			longClickRunnable = new Runnable() {

				@Override
				public void run() {
					showAdditionalKeys();
				}
			};
		}

		if (deleteRunnable == null) {
			deleteRunnable = new Runnable() {
				@Override
				public void run() {
					// Each run deletes one code point and schedules the next only while the key is
					// held; once a release clears holdingDeleteKey the chain ends.
					isDeleteRunning = true;
					if (holdingDeleteKey) {
						deleteCodePoint();
						deleteRunnableCalled = true;
						handler.postDelayed(this, DELETE_PERIOD);
					}
					isDeleteRunning = false;
				}
			};
		}


		isAdditionalSpaceKeyViewVisible = false;
		isPastingShortcut = false;
		inputView = new RelativeLayout(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		keyboardContainer = new LinearLayout(context);
		keyboardContainer.setLayoutParams(params);

		// All key touches arrive on the container rather than on the key views; doTouch finds the
		// key from the coordinates.
		touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return doTouch(v, event);
			}
		};

		keyboardContainer.setOnTouchListener(touchListener);

		lowerCaseKeyboardView = languageKeyboardViewCreator
				.getLowerCaseKeyboardView();
		upperCaseKeyboardView = languageKeyboardViewCreator
				.getUpperCaseKeyboardView();
		symKeyboardView = symKeyboardViewCreator.getLowerCaseKeyboardView();

		keyboardContainer.removeAllViews();

		// All three views stay attached; only their visibility decides which one is shown.
		keyboardContainer.addView(lowerCaseKeyboardView);
		keyboardContainer.addView(upperCaseKeyboardView);
		keyboardContainer.addView(symKeyboardView);

		activeKeyboardView = lowerCaseKeyboardView;

		inputView.addView(keyboardContainer);

		// Overlays are added after the container so they draw above it.
		clickView = new ImageView(context);
		clickView.setScaleType(ImageView.ScaleType.CENTER);
		clickView.setVisibility(View.GONE);
		inputView.addView(clickView);

		touchedKeyForAnimation = new FrameLayout(context);
		touchedKeyForAnimation.setVisibility(View.GONE);
		inputView.addView(touchedKeyForAnimation);

		additionalViewCreator = new AdditionalKeyboardView(context,
				customization);
		additionalView = additionalViewCreator.getView();
		additionalView.setVisibility(View.GONE);
		inputView.addView(additionalView);

		// The emoji panel is built only on the first call; its height is keyboardHeight scaled by
		// rowEndY of the second-to-last row, so an 800-pixel keyboard with that row ending at 0.8
		// gives 640 pixels.
		if (emoView == null) {
			emoViewCreator = new EmoViewCreator(
					context,
					customization,
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (keyboardHeight * languageKeyboard.rowEndY[languageKeyboard.rowEndY.length - 2]));
			
			emoView = emoViewCreator.getView();
			
			emoDeleteKeyIV = (ImageView) emoView.findViewById(R.id.emo_delete_key_imageview);
			emoHsv = (HorizontalScrollView) emoView.findViewById(R.id.emo_horizontal_scroll_view);
			
			// Handles taps, scrolling and the delete icon on the emoji strip.
			emoHsv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					float emoClickedX = event.getX();
					float emoClickedY = event.getY();

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A press counts as on the delete icon when it lies above the icon's
						// bottom edge and right of its left edge and no delete hold is running; it
						// deletes once and schedules repeats after 200 ms.
						if (!isDeleteRunning
								&& !holdingDeleteKey
								&& emoClickedY < emoDeleteKeyIV.getBottom()
								&& emoClickedX > emoDeleteKeyIV.getX()) {
							holdingDeleteKey = true;
							deleteCodePoint();
							if (!isDeleteRunning && !deleteRunnableCalled) {
								deleteRunnableCalled = true;
								handler.postDelayed(deleteRunnable, 200L);
							}
						} else {
							// Otherwise remember the scroll offset and the emoji under the finger,
							// located in content coordinates as scroll plus touch x.
							hsvInitialScroll = emoHsv.getScrollX();

							selectedEmoji = emoViewCreator.getClickedEmoString(
									emoHsv.getScrollX() + emoClickedX,
									emoClickedY);
						}

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Any release ends a delete hold on the strip.
						handler.removeCallbacks(deleteRunnable);
						deleteRunnableCalled = false;
						holdingDeleteKey = false;

						boolean isEmoClicked = false;
						// A tap means the scroll moved less than CLICK_THRESHOLD either way: from
						// 300 to 315 differs by 15 and counts, to 330 differs by 30 and does not.
						if ((hsvInitialScroll >= emoHsv.getScrollX() && hsvInitialScroll
								- emoHsv.getScrollX() < CLICK_THRESHOLD)
								|| (hsvInitialScroll <= emoHsv.getScrollX() && emoHsv
										.getScrollX() - hsvInitialScroll < CLICK_THRESHOLD)) {
							isEmoClicked = true;
						}

						String emoji = emoViewCreator
								.getClickedEmoString(emoHsv.getScrollX()
										+ emoClickedX, emoClickedY);

						// Commit only if the same emoji was pressed and released
						// without scrolling
						if (isEmoClicked
								&& selectedEmoji != null 
								&& selectedEmoji.equalsIgnoreCase(emoji)) {
							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().commitText(emoji, 1);
								
								// Only the connection path records the emoji as frequently used.
								frequentlyUsedEmojis.submitUsedEmoji(emoji);

								selectedEmoji = "";
							} else if (editTextChangedListener != null) {
								editTextChangedListener.onEditTextChanged(selectedEmoji);
								selectedEmoji = "";
							}

							maybePlaySound(customization.selectedSoundName);
						}
					}

					// Returning false leaves the event to the scroll view, so dragging still
					// scrolls the strip.
					return false;
				}
			});

			emoView.setVisibility(View.GONE);
		} else {
			// A reused panel also starts hidden and takes the new customization's background.
			emoView.setVisibility(View.GONE);
			
			// Update emo view background with the current customization
			emoViewCreator.updateEmoViewBackground(emoView, customization);
		}

		inputView.addView(emoView);

		// New array each build, holding {key index, row index}.
		lastTouchedKeys = new int[2];

		mayShowClickAnimation = true;

		// Shows the view for the starting sentence case, which is upper case.
		showActiveKeyboard();

		return inputView;
	}

	@Override
	public View onCreateInputView() {
		// Must precede createInputView, which passes context to every view and parser it creates.
		context = this;
		inputView = createInputView();
		updateInputViewShown();
		return inputView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only a change of orientation rebuilds; GfxUtils is re-initialised first so the new
		// screen size feeds keyboardHeight.
		if(orientation != newConfig.orientation){
			orientation = newConfig.orientation;
			GfxUtils.isOrientationChanged = true;
			// This ensures we recreate our input view after screen rotation
			triggerImeRecreation = true;
			if (context != null) {
				GfxUtils.init(context);
			}
			setInputView(onCreateInputView());
			// The reused emoji panel kept its old height, so it is resized to the newly computed
			// keyboard height.
			emoViewCreator.resizeEmoView(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (keyboardHeight * languageKeyboard.rowEndY[languageKeyboard.rowEndY.length - 2]));
		}
	}
	
	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);

		if (triggerImeRecreation) {
			setInputView(onCreateInputView());
		}

		// Each input session starts on the language keyboard with the panel closed and no key
		// highlighted.
		emoView.setVisibility(View.GONE);
		if (lastTouchedView != null) {
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keyDefaultBgRes);
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setColorFilter(customization.keyDefaultBgColor,
							PorterDuff.Mode.MULTIPLY);
		}

		activeKeyboardInt = KEYBOARD_LANGUAGE;
		showActiveKeyboard();

		final EditorInfo attribute = getCurrentInputEditorInfo();

		// Matches by variation bits: an email field of text class has inputType 0x21, and masking
		// with 0xff0 leaves 0x20, the email-address variation.
		final boolean isEmailAddressInput = (attribute.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		// A package-name prefix selects the last-row variant of the matching constant; any other
		// editor gets the dot row, not the default one.
		final boolean isTwitterInput = attribute.packageName.startsWith("com.twitter");
				
		String keyboardName = KEYBOARD_NAME_DOT_KEYBOARD;
		if (isEmailAddressInput) {
			keyboardName = KEYBOARD_NAME_EMAIL_KEYBOARD;
		} else if (isTwitterInput) {
			keyboardName = KEYBOARD_NAME_TWITTER_KEYBOARD;
		} 
			
		// Hide old
		lowerCaseKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);
		upperCaseKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);
		symKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(symKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);

		// The hide steps above must run before activateLastRow, since they find each row by the
		// old activeLastRowIndex tag; the show steps then use the new index in each of the three
		// views.
		languageKeyboard.activateLastRow(keyboardName);
		symKeyboard.activateLastRow(keyboardName);

		// Show new
		lowerCaseKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.VISIBLE);
		upperCaseKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.VISIBLE);
		symKeyboardView.findViewById(R.id.last_row)
				.findViewWithTag(symKeyboard.activeLastRowIndex)
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles DOWN, MOVE and UP events from the container and always consumes them. Coordinates
	 * become fractions of screen width and keyboard height: on a 1080 by 2000 screen a touch at
	 * (540, 400) gives 0.5 and 400 / 800 = 0.5.
	 */
	public boolean doTouch(View v, MotionEvent event) {

		float relPosX = event.getX() / GfxUtils.screenWidth;
		float relPosY = event.getY() / (GfxUtils.screenHeight * KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO);

		// Stays {-1, -1} in space-cursor mode, where no key is looked up.
		int[] touchedKeys = new int[] { -1, -1 };

		// Check if clicked key is additional key popup from multi-key
		boolean processAdditionalView;
		// Priority: an open popup takes the touch first, then the space-cursor view, then a normal
		// key lookup.
		if (additionalView.getVisibility() == View.VISIBLE) {
			processAdditionalView = true;
		} else {
			processAdditionalView = false;
		}

		// Check if clicked key is additional key popup from space key
		additionalSpaceKeyIV = (ImageView) activeKeyboardView.findViewById(R.id.space_key_imageview);
		boolean processAdditionalSpaceKeyView;
		if (additionalSpaceKeyIV.getVisibility() == View.VISIBLE) {
			processAdditionalSpaceKeyView = true;
		} else {
			processAdditionalSpaceKeyView = false;
		}

		if (processAdditionalView) {
			touchedKeys = additionalViewCreator.getKeyPosition(relPosX);
		} else if (processAdditionalSpaceKeyView) {
			if (getCurrentInputConnection() != null) {
				ExtractedText et = getCurrentInputConnection().getExtractedText(
						new ExtractedTextRequest(), 0);

				// Without extracted text the caret stays where it is.
				if (et != null && et.text != null) {
					int newPos = getCorrectCursorPosition(et.text, relPosX);
					getCurrentInputConnection().setSelection(newPos, newPos);
				}
			} else if (editTextChangedListener != null) {
				editTextChangedListener.onSetCursorPosition(relPosX);
			}
		} else {
			touchedKeys = activeKeyboard.getKeyPosition(relPosX, relPosY);
		}

		if (lastTouchedKeys == null) {
			lastTouchedKeys = new int[2];
		}

		// Copied on every event, so a long press acts on the key under the finger at the latest
		// event, not necessarily where the press began.
		lastTouchedKeys[0] = touchedKeys[0];
		lastTouchedKeys[1] = touchedKeys[1];

		boolean shouldCommitOutput = false;
		String output = "";
		View touchedView ;
		// A popup index picks a child of the popup's key row; cursor and shortcut modes have no
		// key view; otherwise the key view is found by its tag, which is the Key object itself.
		if (processAdditionalView) {
			touchedView = ((LinearLayout) additionalView.findViewById(R.id.additional_keyboard_view)).getChildAt(touchedKeys[0]);
		} else if (processAdditionalSpaceKeyView) {
			touchedView = null;
		} else if (isPastingShortcut) {
			touchedView = null;
		} else {
			touchedView = activeKeyboardView.findViewWithTag(activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]]);
		}

		boolean isEmoKeyLastTouched = false;

		if (lastTouchedView != null) {
			Object viewTag = lastTouchedView.getTag();
			if (viewTag != null && viewTag instanceof Keyboard.Key
					&& ((Keyboard.Key) viewTag).type.equalsIgnoreCase(Keyboard.Key.TYPE_EMO)) {
				isEmoKeyLastTouched = true;
			} else {
				isEmoKeyLastTouched = false;
			}
		}

		// Resets the previous key's highlight when the finger moved to another view, except the
		// emoji key while the panel is open, which stays marked as the panel's toggle.
		if (lastTouchedView != null
				&& touchedView != lastTouchedView
				&& !(isEmoKeyLastTouched && emoView.getVisibility() == View.VISIBLE)) {
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keyDefaultBgRes);
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setColorFilter(customization.keyDefaultBgColor,
							PorterDuff.Mode.MULTIPLY);
		}

		lastTouchedView = touchedView;

		boolean isTouchedEmptyKey = false;
		// Empty keys end handling here, before the ACTION_DOWN block, so they get no long-press
		// timer, new highlight or output.
		if (touchedKeys[0] >= 0 && touchedKeys[1] >= 0) {
			if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
					.equalsIgnoreCase(Keyboard.Key.TYPE_EMPTY)) {
				isTouchedEmptyKey = true;
			}
		}

		if (isTouchedEmptyKey) {
			return true;
		} 

		boolean isEmoKeyTouched = false;
		Object touchedViewTag = null;
		if (touchedView != null) {
			touchedViewTag = touchedView.getTag();
		}

		if (touchedViewTag != null && touchedViewTag instanceof Keyboard.Key
				&& ((Keyboard.Key) touchedViewTag).type.equalsIgnoreCase(Keyboard.Key.TYPE_EMO)) {
			isEmoKeyTouched = true;
		}

		// A new press starts the long-press timer and clears the shortcut and animation flags left
		// by the previous press.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Set listener for long click
			handler.postDelayed(longClickRunnable, TIME_FOR_LONG_CLICK);

			isPastingShortcut = false;

			mayShowClickAnimation = true;
		}

		// The emoji key is only remembered; a key with a text label pops once per press; other
		// keys, and labelled keys after their pop, get the selected background.
		if (touchedView != null && !isTouchedEmptyKey) {
			if (isEmoKeyTouched) {
				if (emoKey == null) {
					emoKey = touchedView;
				}
			} else if (touchedView.findViewById(R.id.key_foreground) != null
					&& touchedView.findViewById(R.id.key_foreground) instanceof TextView
					&& mayShowClickAnimation) {
				showClickAnimation(touchedView);
			} else {
				((ImageView) touchedView.findViewById(R.id.key_background))
						.setImageResource(customization.keySelectedBgRes);
				((ImageView) touchedView.findViewById(R.id.key_background))
						.setColorFilter(customization.keySelectedBgColor,
								PorterDuff.Mode.MULTIPLY);
			}
		}

		// With the popup open the finger is on a popup key, so the reset above may have cleared
		// the main key; it is repainted in the special colour.
		if (lastMainTouchedView != null && processAdditionalView) {
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keySpecialBgRes);
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
					.setColorFilter(customization.specialColor,
							PorterDuff.Mode.SRC_IN);
		}

		// Ovaj kod bi se trebao obavljati nakon deklaracije touchedKeys jer se
		// provjerava njegovo stanje
		//
		// Check if clicked key is additional keyboard
		if (touchedKeys[0] >= 0 && touchedKeys[1] >= 0) {
			// The case of the output follows the keyboard's caps flag, which showActiveKeyboard
			// set.
			if (activeKeyboard.isCapsOn()) {
				output = activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].upperCase;
			} else {
				output = activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].lowerCase;
			}
		} else if (touchedKeys[0] >= 0 && touchedKeys[1] < 0
				&& currentAdditionalKeys != null) {
			// A key index with a negative row is read from the popup's sub-keys.
			if (activeKeyboard.isCapsOn()) {
				output = currentAdditionalKeys[touchedKeys[0]].upperCase;
			} else {
				output = currentAdditionalKeys[touchedKeys[0]].lowerCase;
			}
		}

		// Release ends a delete hold, restores backgrounds except the emoji key's, closes the
		// popup and cursor view, and cancels any pending long press or delete repeat.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			holdingDeleteKey = false;
			
			if (lastTouchedView != null
					&& lastTouchedView.findViewById(R.id.key_background) != null 
					&& !isEmoKeyTouched) {
				((ImageView) lastTouchedView.findViewById(R.id.key_background))
						.setImageResource(customization.keyDefaultBgRes);
				((ImageView) lastTouchedView.findViewById(R.id.key_background))
						.setColorFilter(customization.keyDefaultBgColor,
								PorterDuff.Mode.MULTIPLY);
			}

			if (lastMainTouchedView != null) {
				((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
						.setImageResource(customization.keyDefaultBgRes);
				((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
						.setColorFilter(customization.keyDefaultBgColor,
								PorterDuff.Mode.MULTIPLY);
				lastMainTouchedView = null;
			}
						
			// Hide additional key view in case any is showing
			additionalView.setVisibility(View.GONE);
			handler.removeCallbacks(longClickRunnable);
			handler.removeCallbacks(deleteRunnable);
			deleteRunnableCalled = false;
	
			// Hide space key additional key view in case any is showing
			isAdditionalSpaceKeyViewVisible = false;
			activeKeyboardView.findViewById(R.id.space_key_imageview).setVisibility(
					View.INVISIBLE);
		
			// Output is committed only for touches away from the 0,0 position
			if (relPosX != 0 && relPosY != 0) {
				shouldCommitOutput = true;
			}
		}

		// Check if clicked key is delete key
		if (touchedKeys[0] >= 0
				&& touchedKeys[1] >= 0
				&& event.getAction() != MotionEvent.ACTION_UP
				&& activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
						.equalsIgnoreCase(Keyboard.Key.TYPE_DELETE)) {
			// Hold delete key
			holdingDeleteKey = true;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				deleteCodePoint();
			}

			if (!isDeleteRunning && !deleteRunnableCalled) {
				deleteRunnableCalled = true;
				handler.postDelayed(deleteRunnable, DELETE_PERIOD * 2);
			}
		} else {
			// Check if should commit output
			if (shouldCommitOutput && !isPastingShortcut) {
				if (touchedKeys[0] >= 0 && touchedKeys[1] >= 0) {
					if (!activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
							.equalsIgnoreCase(Keyboard.Key.TYPE_EMPTY)) {
						if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
								.equalsIgnoreCase(Keyboard.Key.TYPE_DONE)) {
							// Done sends an Enter press and release; with only a listener nothing
							// is sent, though the sound still plays.
							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().sendKeyEvent(
										new KeyEvent(KeyEvent.ACTION_DOWN,
												KeyEvent.KEYCODE_ENTER));
								getCurrentInputConnection().sendKeyEvent(
										new KeyEvent(KeyEvent.ACTION_UP,
												KeyEvent.KEYCODE_ENTER));
							}

							maybePlaySound(customization.selectedSoundName);
						} else if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
								.equalsIgnoreCase(Keyboard.Key.TYPE_EMO)) {
							// The emoji key toggles the panel and keeps its own background as the
							// open-state mark.
							if (emoView.getVisibility() != View.VISIBLE) {
								emoView.setVisibility(View.VISIBLE);
								((ImageView) touchedView
										.findViewById(R.id.key_background))
										.setImageResource(customization.keyEmoBgRes);
								((ImageView) touchedView
										.findViewById(R.id.key_background))
										.setColorFilter(customization.keyEmoBgColor,
												PorterDuff.Mode.SRC_IN);
							} else {
								emoView.setVisibility(View.GONE);
								((ImageView) lastTouchedView
										.findViewById(R.id.key_background))
										.setImageResource(customization.keyDefaultBgRes);
								((ImageView) lastTouchedView
										.findViewById(R.id.key_background))
										.setColorFilter(customization.keyDefaultBgColor,
												PorterDuff.Mode.MULTIPLY);
							}

							maybePlaySound(customization.selectedSoundName);
						} else if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
								.equalsIgnoreCase(Keyboard.Key.TYPE_KEYBOARD)) {
							// Opens the app's main activity; a new task is needed to start an
							// activity from a service context.
							if (getCurrentInputConnection() != null) {
								Intent intent = new Intent(Intent.ACTION_MAIN)
										.addCategory(Intent.CATEGORY_INFO)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
										.setComponent(
												new ComponentName(getApplicationContext(),
														MainActivity.class));
								startActivity(intent);
							}
						} else if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
								.equalsIgnoreCase(Keyboard.Key.TYPE_LAYOUT)) {
							// The layout key first closes an open panel and clears emoji-key
							// highlights on both keyboards; only with no panel open does it swap
							// the language and symbol keyboards.
							if (emoView.getVisibility() == View.VISIBLE) {
								emoView.setVisibility(View.GONE);
								if (emoKey != null) {
									((ImageView) emoKey
											.findViewById(R.id.key_background))
											.setImageResource(customization.keyDefaultBgRes);
									((ImageView) emoKey
										.findViewById(R.id.key_background))
										.setColorFilter(customization.keyDefaultBgColor,
												PorterDuff.Mode.MULTIPLY);
									
									for(View oneKey : languageKeyboardViewCreator.emoKeys){
										((ImageView) oneKey.findViewById(R.id.key_background))
											.setImageResource(customization.keyDefaultBgRes);
										((ImageView) oneKey
												.findViewById(R.id.key_background))
												.setColorFilter(customization.keyDefaultBgColor,
														PorterDuff.Mode.MULTIPLY);
									}
									for(View oneKey : symKeyboardViewCreator.emoKeys){
										((ImageView) oneKey.findViewById(R.id.key_background))
											.setImageResource(customization.keyDefaultBgRes);
										((ImageView) oneKey
												.findViewById(R.id.key_background))
												.setColorFilter(customization.keyDefaultBgColor,
														PorterDuff.Mode.MULTIPLY);
									}
								}
							} else {
								if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
									activeKeyboardInt = KEYBOARD_SYM;
								} else if (activeKeyboardInt == KEYBOARD_SYM) {
									activeKeyboardInt = KEYBOARD_LANGUAGE;
								}
								
								showActiveKeyboard();
							}

							maybePlaySound(customization.selectedSoundName);
						} else if (activeKeyboard.rows[touchedKeys[1]].keys[touchedKeys[0]].type
								.equalsIgnoreCase(Keyboard.Key.TYPE_CAPS)) {
							// Cycle the case state, then redraw so the matching case view and caps
							// icon show.
							switchCapsState();
							showActiveKeyboard();

							maybePlaySound(customization.selectedSoundName);
						} else if (output != null) {
							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().commitText(output, 1);
							} else if (editTextChangedListener != null) {
								editTextChangedListener.onEditTextChanged(output);
							}

							maybePlaySound(customization.selectedSoundName);
						}
					}
				} else if (touchedKeys[0] >= 0 && touchedKeys[1] < 0
						&& output != null) {
					if (getCurrentInputConnection() != null) {
						getCurrentInputConnection().commitText(output, 1);
					} else if (editTextChangedListener != null) {
						editTextChangedListener.onEditTextChanged(output);
					}

					maybePlaySound(customization.selectedSoundName);
				}
			}

			// After any non-delete event in sentence case, ask the editor whether the caret starts
			// a sentence; an empty field always counts as one. The symbol keyboard does not depend
			// on case, so only the language keyboard is redrawn.
			if (keyState == KEY_STATE_SENTENCE_CASE) {
				if (getCurrentInputConnection() != null) {
					if ((getCurrentInputConnection().getCursorCapsMode(
							getCurrentInputEditorInfo().inputType) & TextUtils.CAP_MODE_SENTENCES) != 0) {
						sentenceCaseShouldBeUpper = true;
					} else {
						sentenceCaseShouldBeUpper = false;
					}
				
					ExtractedText et = getCurrentInputConnection().getExtractedText(
							new ExtractedTextRequest(), 0);
					if (et == null || et.text == null || et.text.length() == 0) {
						sentenceCaseShouldBeUpper = true;
					}
				}

				if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
					showActiveKeyboard();
				}
			}
			
		}

		return true;
	}

	/**
	 * Draws a copy of the key in an overlay, hides the real key and scales the copy to twice its
	 * size over 100 ms, then restores both; a call while one animation runs does nothing.
	 */
	private void showClickAnimation(final View touchedView) {
		if (!isClickAnimationActive) {
			isClickAnimationActive = true;

			final View touchedRow = (View) touchedView.getParent();

			touchedKeyForAnimation.setLayoutParams(new RelativeLayout.LayoutParams(
					touchedView.getWidth(), touchedView.getHeight()));
			
			ImageView origBgIv = (ImageView) touchedView.findViewById(R.id.key_background);
			ImageView bgIv = (ImageView) touchedKeyForAnimation.findViewById(R.id.key_background);
			// The overlay's child views are created on the first call and found by id afterwards;
			// each call copies the pressed key's current background and label.
			if (bgIv == null) {
				bgIv = new ImageView(context);
				bgIv.setId(R.id.key_background);
				bgIv.setLayoutParams(origBgIv.getLayoutParams());
				touchedKeyForAnimation.addView(bgIv);
			}
			
			bgIv.setScaleType(origBgIv.getScaleType());

			bgIv.setImageDrawable(origBgIv.getDrawable());
			// ImageView.getColorFilter and withEndAction need API 16, so older versions skip the
			// filter copy and use a listener instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				bgIv.setColorFilter(origBgIv.getColorFilter());
			}
			
			TextView origOneKeyTV = (TextView) touchedView.findViewById(R.id.key_foreground);
			TextView oneKeyTV = (TextView) touchedKeyForAnimation.findViewById(R.id.key_foreground);
			if (oneKeyTV == null) {
				oneKeyTV = new TextView(context);
				oneKeyTV.setId(R.id.key_foreground);
				oneKeyTV.setLayoutParams(origOneKeyTV.getLayoutParams());
				touchedKeyForAnimation.addView(oneKeyTV);
			}
			
			oneKeyTV.setText(origOneKeyTV.getText());
			oneKeyTV.setTypeface(origOneKeyTV.getTypeface());
			// Copied in pixels because getTextSize returns pixels and the default unit of
			// setTextSize is scaled pixels.
			oneKeyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, origOneKeyTV.getTextSize());
			oneKeyTV.setTextColor(origOneKeyTV.getCurrentTextColor());
			oneKeyTV.setGravity(origOneKeyTV.getGravity());

			touchedView.setVisibility(View.INVISIBLE);

			touchedKeyForAnimation.setX(touchedView.getX());
			// A key's y is relative to its row, so the row's y is added to place the overlay in
			// the root layout.
			touchedKeyForAnimation.setY(touchedView.getY() + touchedRow.getY());

			touchedKeyForAnimation.setVisibility(View.VISIBLE);

			ViewPropertyAnimator animator = touchedKeyForAnimation.animate();
			animator.scaleX(2.0f).scaleY(2.0f).setDuration(100);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				animator.withEndAction
				(
					new Runnable() {

						@Override
						public void run() {
							touchedKeyForAnimation.setVisibility(View.INVISIBLE);
							touchedKeyForAnimation.setScaleX(1.0f);
							touchedKeyForAnimation.setScaleY(1.0f);
							touchedView.setVisibility(View.VISIBLE);
							isClickAnimationActive = false;
							// Clearing this stops later move events in the same press from
							// animating again.
							mayShowClickAnimation = false;
						}
					}
				);
			} else {
				animator.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						touchedKeyForAnimation.setVisibility(View.INVISIBLE);
						touchedKeyForAnimation.setScaleX(1.0f);
						touchedKeyForAnimation.setScaleY(1.0f);
						touchedView.setVisibility(View.VISIBLE);
						isClickAnimationActive = false;
						mayShowClickAnimation = false;
					}
				});
			}

			animator.start();
		}
	}

	/**
	 * Hides all three views, then shows the one chosen by activeKeyboardInt and, for the language
	 * keyboard, by keyState; it also sets activeKeyboard, its view creator and activeKeyboardView,
	 * which doTouch relies on.
	 */
	private void showActiveKeyboard() {
		// Hide the keyboard in case it is visible
		hideAllKeyboards();

		// Show the active keyboard
		switch (activeKeyboardInt) {
		case KEYBOARD_SYM:
			symKeyboardView.setVisibility(View.VISIBLE);
			activeKeyboard = symKeyboard;
			activeKeyboardViewCreator = symKeyboardViewCreator;
			activeKeyboardView = symKeyboardView;
			break;
		case KEYBOARD_LANGUAGE:
		default:
			activeKeyboard = languageKeyboard;
			activeKeyboardViewCreator = languageKeyboardViewCreator;
			
			switch (keyState) {
			case KEY_STATE_LOWER_CASE:
				languageKeyboard.setCaps(false);
				
				activeKeyboardView = lowerCaseKeyboardView;
				lowerCaseKeyboardView.setVisibility(View.VISIBLE);
				break;

			case KEY_STATE_UPPER_CASE:
				languageKeyboard.setCaps(true);
				
				activeKeyboardView = upperCaseKeyboardView;
				upperCaseKeyboardView.setVisibility(View.VISIBLE);
				break;

			case KEY_STATE_SENTENCE_CASE:
			default:
				// Sentence case shows the upper-case view only while sentenceCaseShouldBeUpper
				// holds.
				languageKeyboard.setCaps(sentenceCaseShouldBeUpper);
				
				if (sentenceCaseShouldBeUpper) {
					activeKeyboardView = upperCaseKeyboardView;
					upperCaseKeyboardView.setVisibility(View.VISIBLE);
				} else {
					activeKeyboardView = lowerCaseKeyboardView;
					lowerCaseKeyboardView.setVisibility(View.VISIBLE);
				}
				break;
			}

			// Runs after activeKeyboardView is set because it looks up the caps icon inside that
			// view; each case view has its own icon.
			updateCapsKeyImage();
			break;
		}
	}

	private void hideAllKeyboards() {
		lowerCaseKeyboardView.setVisibility(View.GONE);
		upperCaseKeyboardView.setVisibility(View.GONE);
		symKeyboardView.setVisibility(View.GONE);
	}

	/**
	 * Cycle: sentence to lower, lower to upper, upper back to sentence; any other value becomes
	 * sentence.
	 */
	private void switchCapsState() {
		switch (keyState) {
		case KEY_STATE_LOWER_CASE:
			keyState = KEY_STATE_UPPER_CASE;
			break;

		case KEY_STATE_SENTENCE_CASE:
			keyState = KEY_STATE_LOWER_CASE;
			break;

		case KEY_STATE_UPPER_CASE:
		default:
			keyState = KEY_STATE_SENTENCE_CASE;
			break;
		}
	}

	private void updateCapsKeyImage() {
		switch (keyState) {
		case KEY_STATE_LOWER_CASE:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_lower);
			break;

		case KEY_STATE_UPPER_CASE:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_upper);
			break;

		case KEY_STATE_SENTENCE_CASE:
		default:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_first);
			break;
		}
	}

	/**
	 * Long-press action run by the handler 500 ms after ACTION_DOWN for the key in
	 * lastTouchedKeys: a key with sub-keys opens the popup, the space key enters cursor mode, and
	 * a number key inserts a saved shortcut.
	 */
	private void showAdditionalKeys() {
		lastMainTouchedView = lastTouchedView;
		
		// Check if clicked key is additional keyboard
		currentAdditionalKeys = activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].keys;

		// The main key is painted in the special colour while its popup is shown.
		if (currentAdditionalKeys.length > 0 && lastMainTouchedView != null) {
			additionalViewCreator.updateViewForKey(context, lastTouchedView,
					currentAdditionalKeys, activeKeyboard.isCapsOn(), customization);
			
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keySpecialBgRes);
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
					.setColorFilter(customization.specialColor,
							PorterDuff.Mode.SRC_IN);
		} else if (activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].type
				.equalsIgnoreCase(Keyboard.Key.TYPE_SPACE)) {
			isAdditionalSpaceKeyViewVisible = true;
			
			// Show the space key cursor view
			activeKeyboardView.findViewById(R.id.space_key_imageview).setVisibility(
					View.VISIBLE);
			
			if (getCurrentInputConnection() != null) {
				ExtractedText et = getCurrentInputConnection().getExtractedText(
						new ExtractedTextRequest(), 0);
				// Do this in case input text has changed
				if (et != null && et.text != null) {
					currentTextLength = et.text.length();
				} else {
					currentTextLength = 0;
				}
			
				// Starts the caret in the middle: 11 characters give position 5, and a low
				// surrogate there moves it back one so a surrogate pair is not split. With no text
				// the length is 0, so et is never read.
				int newPos = currentTextLength / 2;
				if (newPos > 0 && Character.isLowSurrogate(et.text.charAt(newPos))) {
					newPos -= 1;
				}
				
				getCurrentInputConnection().setSelection(newPos, newPos);
			}
		} else if (activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].type
				.equalsIgnoreCase(Keyboard.Key.TYPE_NUMBER)) {
			// Marks the press so its release does not also type the digit.
			isPastingShortcut = true;
			int number = Integer.parseInt(activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].lowerCase);
			
			// Digits 1 to 9 map to shortcut indexes 0 to 8, and 0 maps to the tenth, index 9.
			if (number == 0) {
				number = 10;
			}
			
			int index = number - 1;
			customization.refreshShortcuts();
			if (getCurrentInputConnection() != null) {
				getCurrentInputConnection().commitText(
						customization.shortcuts[index], 1);
			} else if (editTextChangedListener != null) {
				editTextChangedListener.onEditTextChanged(customization.shortcuts[index]);
			}
		}
	}

	@Override
	public void onWindowHidden() {
		super.onWindowHidden();
			
		// Emoji usage counts are saved each time the keyboard window hides.
		frequentlyUsedEmojis.saveEmoUsageToPrefs();
	}
	
	@Override
	public boolean onShowInputRequested(int flags, boolean configChange) {
		// Rebuilds if an orientation change left the flag set, then reloads frequently used emojis
		// into the panel once its view exists.
		if (triggerImeRecreation) {
			setInputView(onCreateInputView());
		}
		
		if (emoViewCreator != null && emoViewCreator.frequentlyUsedIV != null) {
			frequentlyUsedEmojis.load(context, emoViewCreator.emoKeyboard);
			emoViewCreator.updateFrequentlyUsedEmos(customization);
		}
		
		return super.onShowInputRequested(flags, configChange);
	}

	/**
	 * Looks up a raw resource by name; getIdentifier returns 0 when none matches, and then no
	 * sound plays.
	 */
	private void maybePlaySound(String selectedSoundname) {
		int resId = context.getResources().getIdentifier(selectedSoundname,
				"raw", context.getPackageName());

		if (resId > 0) {
			playSound(resId);
		}
	}

	/**
	 * The previous player is released before a new one is created, so at most one is held and a
	 * new click cuts off the earlier clip.
	 */
	private void playSound(int soundClipResId) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = MediaPlayer.create(context, soundClipResId);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	/**
	 * Deletes the character or emoji before the caret, through the connection with the length from
	 * getNumOfCharsToDelete, or by asking the listener to remove one; the sound plays in each
	 * case.
	 */
	private void deleteCodePoint() {
		if (getCurrentInputConnection() != null) {
			ExtractedText et = getCurrentInputConnection().getExtractedText(
					new ExtractedTextRequest(), 0);

			// An editor that gives no extracted text loses one character, as the listener does.
			int charCount = 1;
			if (et != null && et.text != null) {
				int offset = et.startOffset;
				int start = et.selectionStart;
				CharSequence text = et.text;
			
				charCount = getNumOfCharsToDelete(text, offset, start);
			}

			// Zero comes back when the caret is at the start, and then nothing is deleted.
			if (charCount > 0) {
				getCurrentInputConnection().deleteSurroundingText(charCount, 0);
			}
		} else if (editTextChangedListener != null) {
			editTextChangedListener.onDelete(1);
		}

		maybePlaySound(customization.selectedSoundName);
	}

	/**
	 * The 26 regional indicator letters and the combining enclosing keycap, which
	 * getNumOfCharsToDelete joins to the code point before them.
	 */
	public static final int REGIONAL_INDICATOR_LETTER_A = 0x1F1E6;
	public static final int REGIONAL_INDICATOR_LETTER_Z = 0x1F1FF;
	public static final int ENCLOSING_KEYCAP_CODE_POINT = 0x20E3;
	
	/**
	 * Returns the chars of the last code point before index offset + start, or 0 when that index
	 * is 0 or past the text; a surrogate pair counts 2. After a keycap or regional indicator the
	 * one code point before it is added: digit plus keycap gives 1 + 1 = 2, a flag of two regional
	 * indicators gives 2 + 2 = 4.
	 */
	public static int getNumOfCharsToDelete(CharSequence text, int offset, int start) {
		int newPos = offset + start;
		
		int charCount = 0;
		if (text.length() > 0 && newPos > 0 && newPos <= text.length()) {
			int codePoint = Character.codePointBefore(text, newPos);
			int deleteLength = Character.charCount(codePoint);
			
			// A keycap or regional indicator also removes the code point before it
			if (codePoint == ENCLOSING_KEYCAP_CODE_POINT
					|| (codePoint >= REGIONAL_INDICATOR_LETTER_A 
					&& codePoint <= REGIONAL_INDICATOR_LETTER_Z)) {
					int firstCodepointStartIndex = newPos - deleteLength;
					// codePointBefore needs an index of at least 1, so the start index is raised
					// to 1.
					if (firstCodepointStartIndex < 1) {
						firstCodepointStartIndex = 1;
					}
					deleteLength += Character
							.charCount(Character.codePointBefore(
									text,
									firstCodepointStartIndex));
			}
			charCount = deleteLength;
		}
		
		return charCount;
	}
	
	/**
	 * Maps a horizontal fraction to a caret index: the left tenth gives 0, the right tenth the
	 * end, and between them a linear scale; for 20 characters 0.5 gives 20 * 0.4 / 0.8 = 10. An
	 * index on a low surrogate moves back one.
	 */
	public static int getCorrectCursorPosition(CharSequence text, float relPosX) {
		int newPos = 0;
		if (relPosX < 0.1f) {
			newPos = 0;
		} else if (relPosX > 0.9f) {
			newPos = text.length();
		} else {
			newPos = (int) (text.length() * (relPosX - 0.1) / 0.8);
		}
		
		if (newPos > 0 && newPos < text.length() 
				&& Character.isLowSurrogate(text.charAt(newPos))) {
			newPos -= 1;
		}
			
		return newPos;
	}
	
	/**
	 * Lets the host set sentence-case capitalisation; it is ignored outside sentence case and
	 * redraws only on the language keyboard.
	 */
	public void correctSentenceCase(boolean isUpperCase) {
		if (keyState == KEY_STATE_SENTENCE_CASE) {
			sentenceCaseShouldBeUpper = isUpperCase;
			
			if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
				showActiveKeyboard();
			}
		}
	}

	/**
	 * Interface providing methods that should be implemented by the
	 * activity that is using CustomIME.
	 */
	public interface EditTextChangedListener {
		
		/**
		 * Receives text to insert when there is no input connection.
		 */
		void onEditTextChanged(String text);
		
		/**
		 * Receives the horizontal touch fraction in cursor mode, not a character index.
		 */
		void onSetCursorPosition(float relPosX);
		
		/**
		 * Number of characters to delete; this class always passes 1.
		 */
		void onDelete(int num);
	}
}
