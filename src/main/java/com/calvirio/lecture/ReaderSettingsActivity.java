/*
 * Shows the reading settings for the current book and previews every change on a sample text
 * before anything is stored. The font index, margin index and text-size index live in the fields
 * currentFont, currentMargin and currentSize, and the other choices live in the checkboxes and the
 * brightness seek bar. loadUserPersistentSettings pushes stored values into both the fields and
 * the widgets; onCreate calls it with values from Persistent, and onRestoreInstanceState calls it
 * again with the values that onSaveInstanceState wrote to the bundle. Cancel just finishes. Save
 * first sends analytics events, comparing against the old stored values, and then writes the
 * working copy to Persistent.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;

public class ReaderSettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
    /** Check numbers for text font size choice */
    private final int MAX_SIZE_NUMBER = 11;
    /**
     * Smallest size index; the minus button is disabled when currentSize equals it.
     */
    public static final int DEFAULT_SIZE = 0;

    /** Default margin and font used by the default reading mode */
    public static final int DEFAULT_MARGIN = 1;
    /**
     * Index into the parallel arrays fonts_array and font_paths_array, and the spinner position,
     * that default mode forces.
     */
    private final int DEFAULT_FONT = 2;

    /**
     * Bundle keys used to carry the working copy across onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private final String CHECK_DEFAULT = "CHECK_DEFAULT";
    private final String CHECK_FONT = "CHECK_FONT";
    private final String CHECK_MARGE = "CHECK_MARGE";
    private final String CHECK_SIZE = "CHECK_SIZE";
    private final String CHECK_BRIGHTNESS = "CHECK_BRIGHTNESS";
    private final String CHECK_NIGHT = "CHECK_NIGHT";
    private final String CHECK_TURN = "CHECK_TURN";
    private final String CHECK_ORIENTATION = "CHECK_ORIENTATION";

    /**
     * Working copy edited by the widgets and written out only by closeSettings(true);
     * currentMargin is 0, 1 or 2, matching the three margin radio buttons and the
     * R.array.text_margins entries.
     */
    private int currentSize = DEFAULT_SIZE;
    private int currentFont = 0;
    private int currentMargin = 0;

    private RelativeLayout exampleContent;
    private RelativeLayout brightnessContent;
    private TextView example;
    private Button minusButton;
    private Button plusButton;
    private RadioGroup marginSelector;
    private SeekBar settingsSeekbar;
    private Spinner fontSpinner;
    private LinearLayout editorLayout;
    private RelativeLayout changeFontSizeLayout;
    private RelativeLayout defaultModeLayout;
    private CheckBox lockScreenCheckBox;
    private CheckBox nightModeCheckBox;
    private CheckBox curlModeCheckBox;
    private CheckBox defaultModeCheckBox;
    private Button save;
    private Button cancel;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // if minus text font selected
                case R.id.settings_size_left_button:
                    // The guard keeps the index from going below DEFAULT_SIZE; selectSize then
                    // refreshes both buttons and the preview size.
                    if (currentSize > DEFAULT_SIZE) {
                        currentSize--;
                        selectSize();
                    }
                    break;
                // if plus text font selected
                case R.id.settings_size_right_button:
                    if (currentSize < MAX_SIZE_NUMBER) {
                        currentSize++;
                        selectSize();
                    }
                    break;
                // cancel changes and return to reader
                case R.id.cancel_settings:
                    closeSettings(false);
                    break;
                // save changes and return to reader
                case R.id.save_settings:
                    // Stores the save time in RBGlobal.sec_certif before the settings are written.
                    RBGlobal.sec_certif = System.currentTimeMillis();
                    closeSettings(true);
                    break;

            }
        }
    };

    /**
     * Runs on user picks and also on programmatic setSelection calls from setFont and default
     * mode, so currentFont follows the spinner either way.
     */
    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                final int position, long id) {
            currentFont = position;
            // Position i in font_paths_array is the asset file for the name at position i in
            // fonts_array, so one index serves both arrays.
            Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[currentFont]);
            example.setTypeface(tf);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Maps the checked radio id to margin index 0, 1 or 2; an unknown id keeps the previous index,
     * which is still reapplied to the preview.
     */
    private final RadioGroup.OnCheckedChangeListener marginChangeListener = new RadioGroup.OnCheckedChangeListener() {

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
            case R.id.settings_margin_first_image:
                currentMargin = 0;
                break;
            case R.id.settings_margin_second_image:
                currentMargin = 1;
                break;
            case R.id.settings_margin_third_image:
                currentMargin = 2;
                break;
            default:
                break;
            }
            setMargins(currentMargin);
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Typeface tf;
            switch (buttonView.getId()) {
                case R.id.settings_default_reader:
                    // Default mode previews DEFAULT_FONT and DEFAULT_MARGIN and hides the editor;
                    // moving the spinner and checking the radio also update currentFont and
                    // currentMargin through their listeners, if these are attached.
                    if (isChecked) {
                        tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[DEFAULT_FONT]);
                        example.setTypeface(tf);
                        fontSpinner.setSelection(DEFAULT_FONT);
                        editorLayout.setVisibility(View.GONE);

                        selectMargin(DEFAULT_MARGIN);
                        setMargins(DEFAULT_MARGIN);

                    } else {
                        // Leaving default mode restores the font and margin that closeSettings
                        // last stored as user preferences, which it stores only while default mode
                        // is off.
                        tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[currentFont]);
                        example.setTypeface(tf);
                        editorLayout.setVisibility(View.VISIBLE);                        
                        setMargins(Persistent.getUserPreferenceMargin());
                        selectMargin(Persistent.getUserPreferenceMargin());
                        setFont(Persistent.getUserPreferenceFont());
                    }
                    break;
                case R.id.settings_night_mode:
                    // Only the sample area changes here; the choice is stored from the checkbox
                    // state on save.
                    if(isChecked){
                        exampleContent.setBackgroundColor(getResources().getColor(R.color.now_reading_background_black));
                        example.setTextColor(getResources().getColor(R.color.now_reading_text_white));
                    }else{
                        exampleContent.setBackgroundResource(R.drawable.reader_settings_example_background);
                        example.setTextColor(Color.BLACK);
                    }
                    break;
                default:
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflates with the parent activity's LayoutInflater; initContent needs the content set
		// before it can find any view.
		View viewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.view_settings_reader, null);
		this.setContentView(viewToLoad);
		initContent();

		super.onCreate(savedInstanceState);

		// The last argument is true when a fixed orientation was stored; closeSettings stores
		// SCREEN_ORIENTATION_USER when the lock is off, so only that value reads as unlocked.
		loadUserPersistentSettings(Persistent.getDefaultMode(), Persistent.getCurrentfont(), Persistent.getCurrentMargin(), Persistent.getCurrentSize(), Persistent.getCurrentBrightness(), Persistent.getNightMode(), Persistent.getCurlMode(), Persistent.getScreenReadingOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER);

		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	/**
	 * Binds the widgets and attaches the listeners. The margin listener is attached later by
	 * loadUserPersistentSettings, and the curl and lock checkboxes have none because they are read
	 * only on save.
	 */
	private void initContent(){
	    final TextView header = (TextView) this.findViewById(R.id.txtHeader);
        header.setText(getString(R.string.SETTINGS_TITLE));

	    exampleContent = (RelativeLayout) findViewById(R.id.example_content);
	    brightnessContent = (RelativeLayout) findViewById(R.id.brightness_content);

        example = (TextView) findViewById(R.id.example_text);
        example.setTag(1);

        minusButton = (Button) findViewById(R.id.settings_size_left_button);
        plusButton = (Button) findViewById(R.id.settings_size_right_button);
        minusButton.setOnClickListener(onClickListener);
        plusButton.setOnClickListener(onClickListener);

        marginSelector = (RadioGroup) findViewById(R.id.settings_margin);

        settingsSeekbar = (SeekBar) findViewById(R.id.settings_seekbar);
        settingsSeekbar.setOnSeekBarChangeListener(this);

        nightModeCheckBox = (CheckBox) findViewById(R.id.settings_night_mode);
        nightModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        curlModeCheckBox = (CheckBox) findViewById(R.id.settings_page_turner);

        lockScreenCheckBox = (CheckBox) findViewById(R.id.settings_lock_reading_screen);

        defaultModeCheckBox = (CheckBox) findViewById(R.id.settings_default_reader);
        defaultModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        defaultModeLayout = (RelativeLayout) findViewById(R.id.settings_default_mode_layout);

        editorLayout = (LinearLayout) findViewById(R.id.editor_layout);
        changeFontSizeLayout = (RelativeLayout) findViewById(R.id.change_font_size);

        save = (Button) findViewById(R.id.save_settings);
        save.setOnClickListener(onClickListener);
        cancel = (Button) findViewById(R.id.cancel_settings);
        cancel.setOnClickListener(onClickListener);

        fontSpinner = (Spinner) findViewById(R.id.settings_font_spinner);
        // The adapter builds its rows from the fonts_array names and renders each row in its own
        // font.
        fontSpinner.setAdapter(new FontAdapter(this, R.layout.view_item_row_font_spinner, getResources().getStringArray(R.array.fonts_array)));
        fontSpinner.setOnItemSelectedListener(onItemSelectedListener);
	}

	 @Override
	protected void onStart() {
	     // Sends an analytics screen view each time the screen starts.
	     ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_READER_SETTINGS));
		super.onStart();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the tab bar while the screen is in the foreground; onPause shows it again.
        MainTabActivity mainTab = CommonFunction.FindActivity(this, MainTabActivity.class);
        mainTab.hideTabBar();
    }

	 /**
	  * The order matters: the listeners already attached react to setChecked and setProgress and
	  * change the preview. The PDF check then decides which editors are visible, and the font is
	  * applied last.
	  */
	 private void loadUserPersistentSettings(boolean defaultMode, String font, int margin, int size, float brightness, boolean night, boolean turn, boolean orientation){
		 lockScreenCheckBox.setChecked(orientation);

		 currentSize = size;
		 selectSize();

		 // Inverts the stored brightness into seek bar progress: 0.3 gives round(80 - 30) = 50,
		 // and setBrightness(50) then yields alpha 0.3.
		 settingsSeekbar.setProgress(Math.round(80f - (brightness * 100)));
		 // setProgress notifies the listener only when the value changes, so the preview is
		 // applied explicitly for the case where it does not.
		 setBrightness(Math.round(80f - (brightness * 100)));

         // The margin listener is detached so that checking the radio only reflects the loaded
         // index. It is reattached once the preview margins are applied.
         marginSelector.setOnCheckedChangeListener(null);
		 currentMargin = margin;
		 selectMargin(currentMargin);
		 setMargins(currentMargin);
		 marginSelector.setOnCheckedChangeListener(marginChangeListener);

		 nightModeCheckBox.setChecked(night);
		 curlModeCheckBox.setChecked(turn);

		 // PDF books hide the editor, default mode and size controls in both orientations. Other
		 // books show the default mode checkbox, and checking it runs the default-mode branch of
		 // checkedChangeListener.
		 if (RBGlobal.currentBook.isPDF()) {
			 if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				 editorLayout.setVisibility(View.GONE);
				 defaultModeLayout.setVisibility(View.GONE);
				 changeFontSizeLayout.setVisibility(View.GONE);
			 } else  {
				 editorLayout.setVisibility(View.GONE);
				 defaultModeLayout.setVisibility(View.GONE);
				 changeFontSizeLayout.setVisibility(View.GONE);
			 }
		 } else {
			 if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				 defaultModeCheckBox.setChecked(defaultMode);
				 defaultModeLayout.setVisibility(View.VISIBLE);
			 } else  {
                 defaultModeCheckBox.setChecked(defaultMode);
				 defaultModeLayout.setVisibility(View.VISIBLE);
			 }
		 }
		 setFont(font);
	 }


	@Override
	public void onPause() {
        // Restores the tab bar that onResume hid.
        final MainTabActivity activity = CommonFunction.FindActivity(this, MainTabActivity.class);
        activity.showTabBar();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean(CHECK_DEFAULT, defaultModeCheckBox.isChecked());
		// The font is kept by name, not index, because loadUserPersistentSettings resolves it
		// through setFont by name.
		savedInstanceState.putString(CHECK_FONT, getResources().getStringArray(R.array.fonts_array)[currentFont]);
		savedInstanceState.putInt(CHECK_MARGE, currentMargin);
		savedInstanceState.putInt(CHECK_SIZE, currentSize);
		// Same mapping as save: progress 50 gives (80 - 50) / 100 = 0.3.
		savedInstanceState.putFloat(CHECK_BRIGHTNESS, (80f - settingsSeekbar.getProgress()) / 100);
		savedInstanceState.putBoolean(CHECK_NIGHT, nightModeCheckBox.isChecked());
		savedInstanceState.putBoolean(CHECK_TURN, curlModeCheckBox.isChecked());
		savedInstanceState.putBoolean(CHECK_ORIENTATION, lockScreenCheckBox.isChecked());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reloads the saved working copy through the same path as onCreate, replacing the values
		// taken from Persistent there.
		boolean defaultMode = savedInstanceState.getBoolean(CHECK_DEFAULT);
		String font = savedInstanceState.getString(CHECK_FONT);
		int margin = savedInstanceState.getInt(CHECK_MARGE);
		int size = savedInstanceState.getInt(CHECK_SIZE);
		float brightness = savedInstanceState.getFloat(CHECK_BRIGHTNESS);
		boolean night = savedInstanceState.getBoolean(CHECK_NIGHT);
		boolean turn = savedInstanceState.getBoolean(CHECK_TURN);
		boolean orientation = savedInstanceState.getBoolean(CHECK_ORIENTATION);

		loadUserPersistentSettings(defaultMode, font, margin, size, brightness, night, turn, orientation);

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Exit the settings and register (or not) the modifications in persistent
	 * */
	private void closeSettings(Boolean isSaving) {
		// save the information in the persistent
		if(isSaving) {
			// Runs before any Persistent setter so that the events compare the new choices against
			// the old stored values.
			sendGoogleAnalyticEvents();

			Persistent.setCurrentSize(currentSize);
			// The stored font changes when the user could pick one, or to DEFAULT_FONT in default
			// mode (as the margin becomes DEFAULT_MARGIN); the spinner is hidden there and for PDFs.
			if (fontSpinner.isShown() || defaultModeCheckBox.isChecked()) {
				Persistent.setCurrentfont(getResources().getStringArray(R.array.fonts_array)[currentFont]);
			}
			// The margin is stored even when the editor is hidden, as for a PDF.
			Persistent.setCurrentMargin(currentMargin);
			Persistent.setNightMode(nightModeCheckBox.isChecked());
			Persistent.setCurlMode(curlModeCheckBox.isChecked());
			Persistent.setDefaultMode(defaultModeCheckBox.isChecked());
			
			// User preference font and margin are kept only outside default mode, so leaving
			// default mode later can bring them back.
			if (!defaultModeCheckBox.isChecked()) {
				Persistent.setUserPreferenceFont(getResources().getStringArray(R.array.fonts_array)[currentFont]);
				Persistent.setUserPreferenceMargin(currentMargin);
			}
			
			if (lockScreenCheckBox.isChecked()) {
				// Locks to the orientation the device has now: rotation 0 stores portrait, 90
				// landscape, 180 reverse portrait and 270 reverse landscape.
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				switch (display.getRotation()) {
					case Surface.ROTATION_0:
						Persistent.setScreenReadingOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;

					case Surface.ROTATION_90:
						Persistent.setScreenReadingOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;

					case Surface.ROTATION_180:
						Persistent.setScreenReadingOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;

					case Surface.ROTATION_270:
						Persistent.setScreenReadingOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
				}
			} else {
				// SCREEN_ORIENTATION_USER marks the lock as off for loadUserPersistentSettings.
				Persistent.setScreenReadingOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
			
			// The stored brightness is (80 - progress) / 100, so progress 80 stores 0 and progress
			// 0 stores 0.8.
			Persistent.setCurrentBrightness((80f - settingsSeekbar.getProgress()) / 100);
		}

		// Set on both save and cancel before the activity finishes.
		RBGlobal.bookInitialized = true;
		finish();
	}

	private void sendGoogleAnalyticEvents() {
		// Author and title joined with "|" form the label of each event.
		final String stringAuthorsTitleAnalytics = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(), "|");
		// Uses the same brightness formula as closeSettings, so the comparison below is made in
		// stored units.
		Float floatBrightness = (80f - settingsSeekbar.getProgress()) / 100;

		/** Font */
		if(fontSpinner.isShown()) {
			// A font event is sent only when the spinner is visible and the name differs from the
			// stored one, ignoring case.
			if (!Persistent.getCurrentfont().equalsIgnoreCase(getResources().getStringArray(R.array.fonts_array)[currentFont])) {
				ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture",
						"Changement de police|" + getResources().getStringArray(R.array.fonts_array)[currentFont].toString(),
						stringAuthorsTitleAnalytics, null);
			}
		}
		/** Night mode */
		if(nightModeCheckBox.isChecked() && !Persistent.getNightMode()) {
			ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture",
					"Mode nuit",
					stringAuthorsTitleAnalytics, null);
		}
		/** Retro-illumination */
		if ((floatBrightness) != Persistent.getCurrentBrightness()) {
			ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture",
					"Retro-eclairage|"+floatBrightness.toString(),
					stringAuthorsTitleAnalytics, null);
		}
	}

	/**
	 * Select the good margin
	 * */
	private void selectMargin(int currentMargin) {
		// Values outside 0 to 2 leave the radio group unchanged.
		switch(currentMargin) {
			case 0:
				marginSelector.check(R.id.settings_margin_first_image);
				break;
			case 1:
				marginSelector.check(R.id.settings_margin_second_image);
				break;
			case 2:
				marginSelector.check(R.id.settings_margin_third_image);
				break;
		}
	}

	/**
	 * Refreshes the enabled state of both buttons and the preview size for currentSize.
	 */
	private void selectSize() {
		// if the first size is selected the minus is un-available
		minusButton.setEnabled(currentSize != DEFAULT_SIZE);
		// if the last size is selected the plus is un-available
		plusButton.setEnabled(currentSize != MAX_SIZE_NUMBER-1);

		// Index -1 takes its size from default_values[0] scaled by 96 * 2 / 72, so 9 gives 24
		// points. The index then becomes 2 on small screens and 1 otherwise, after the button
		// states above were computed from -1.
		if (currentSize == -1) {
			example.setTextSize(TypedValue.COMPLEX_UNIT_PT,
					(Float.parseFloat(getResources().getStringArray(R.array.default_values)[0]) * 96f) * 2f / 72f);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				currentSize = 2;
			} else {
				currentSize = 1;
			}
		} else {
			// text_sizes holds point sizes parsed as floats and indexed by currentSize.
			example.setTextSize(TypedValue.COMPLEX_UNIT_PT,
					Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[currentSize]));
		}
	}

	/**
	 * Select the good font by the name
	 * @param currentFont
	 */
	private void setFont(String currentFont){
		// If the font exist, we select it
		if(currentFont.length()>0) {
			for(int i = 0; i<getResources().getStringArray(R.array.fonts_array).length; i++)
			{
				if(currentFont.equals(getResources().getStringArray(R.array.fonts_array)[i])){
					fontSpinner.setSelection(i);
					Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[i]);
					example.setTypeface(tf);
					return;
				}
			}
		} else {
			Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[0]);
			example.setTypeface(tf);
		}
	}
	
	/**
	 * R.array.text_margins holds fractions of the display width: 0.05 on a 1080-pixel display
	 * gives 54 pixels on each side, with a fixed 10 pixels above and below.
	 */
	private void setMargins(int value){
		final float percent = Float.parseFloat(getResources().getStringArray(R.array.text_margins)[value]);
		final Display display = getWindowManager().getDefaultDisplay();
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int)(display.getWidth() * percent), 10, (int)(display.getWidth() * percent), 10);
		// Replaces the sample's layout params, so any rules set on them in the layout are dropped.
		example.setLayoutParams(params);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for programmatic setProgress alike, so the preview always
		// follows the bar.
		setBrightness(progress);
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) { /** Unused */ }

	@Override public void onStopTrackingTouch(SeekBar seekBar) { /** Unused */}

	private void setBrightness(final int progress){
		// Alpha is 0.8 minus progress/100, clamped at 0: progress 0 gives 0.8, and 80 or more
		// gives 0.
		float brightnessValue = (float) (0.8 - (progress / 100.f));
		if (brightnessValue < 0) {
			brightnessValue = 0;
		}
		// Equal start and end values with zero duration and fill-after hold the view at that
		// opacity until the next call replaces the animation.
		final AlphaAnimation alpha = new AlphaAnimation(brightnessValue, brightnessValue);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the animation ends
		brightnessContent.startAnimation(alpha);
	}


	/**
	 * The closed spinner uses getView, a 30 dp row with a 100-pixel right margin; the open list
	 * uses getCustomView, 38 dp rows with the current font highlighted.
	 */
	private class FontAdapter extends ArrayAdapter<String> {
		private FontAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, and the parent is passed so the row gets layout
			// params to edit below.
			View layout = getLayoutInflater().inflate(R.layout.view_item_row_font_spinner,parent,false);
			TextView main_text = (TextView) layout.findViewById(R.id.font_spinner_name);
			main_text.setText(getResources().getStringArray(R.array.fonts_array)[pos]);

			// The next cast assumes the label's parent gives it margin layout params.
			ViewGroup.LayoutParams llp = main_text.getLayoutParams();
			((ViewGroup.MarginLayoutParams) llp).setMargins(0, 0, 100, 0);
			main_text.setLayoutParams(llp);

			Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[pos]);
			main_text.setTypeface(tf);

			layout.setBackgroundResource(R.drawable.font_spinner_background);
			// The height is set in place on params that already exist because the row was inflated
			// with a parent.
			layout.getLayoutParams().height = (int) CommonFunction.dpToPixel(30f);
			return layout;
		}

		private View getCustomView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.view_item_row_font_spinner, parent, false);
			ViewGroup.LayoutParams params = row.getLayoutParams();
			params.height = (int) CommonFunction.dpToPixel(38f);
			row.setLayoutParams(params);
			// Compares against the activity's currentFont, so the highlighted row is the working
			// choice, not the stored one.
			if (position == currentFont)
				row.setBackgroundResource(R.drawable.font_spinner_button_on);
			else 
				row.setBackgroundResource(R.drawable.selector_font_spinner_background);

			// Left padding of 20 dp on the bookmark_background container indents the label in
			// dropdown rows only.
			RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.bookmark_background);
			layout.setPadding((int)CommonFunction.dpToPixel(20f),0,0,0);

			TextView label = (TextView) row.findViewById(R.id.font_spinner_name);
			label.setText(getResources().getStringArray(R.array.fonts_array)[position]);

			// Each row loads its typeface from the same position in font_paths_array, so every
			// name appears in its own font.
			Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getStringArray(R.array.font_paths_array)[position]);
			label.setTypeface(tf);
			return row;
		}
	}
}
