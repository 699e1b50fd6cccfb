/*
 * Plays a typed message as Morse code by flashing the screen background and, when it can, the
 * camera LED. The text is checked, normalized and looked up character by character to build a
 * string of '1' (light on) and '0' (light off) units, each paired with the character it belongs
 * to. A java.util.Timer then steps through one unit per configured interval on its own thread. The
 * task switches the LED directly but posts each visible change to ScreenLightHandler, which
 * updates the background and the character label on the thread that created it. At the end the
 * task either posts a repeat request, which rebuilds playback from the current text and
 * preferences, or posts the two-space end mark, which returns the screen to its idle state.
 */
package net.garrario.android.smalllight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class MorseCodeFragment extends Fragment {

	/**
	 * Bundle keys for messages from the timer task to ScreenLightHandler. A message carries either
	 * the repeat flag alone, or a light state plus a one-character label.
	 */
	private static final String DATA_SHOULD_REPEAT = "SHOULD_REPEAT";
	private static final String DATA_LIGHT_ON_OFF = "LIGHT_ON_OFF";
	private static final String DATA_MORSE_CHAR = "MORSE_CHAR";
	/**
	 * Sent as the label of the last message, which the handler takes as the signal to stop. It is
	 * also the starting value of prevChar and the idle label text.
	 */
	private static final String EOL = "  ";  // two space chars stand for end mark

	private static final Pattern morseMsgPattern;
	static{
		// Accepts only strings made wholly of the listed ASCII letters, digits and punctuation,
		// plain and ideographic spaces, and the hiragana and katakana ranges. The anchors make
		// find() test the whole input, and the star lets an empty string match. Tabs and line
		// breaks are rejected.
		morseMsgPattern=Pattern.compile("^[ 　A-Za-z0-9\\.,\\?'!/()&:;=+\\-_\\\\\"$@ぁ-んァ-ンー、（）]*$");
	}

	/**
	 * Shared by all instances and filled lazily by getMorseCodeDict on first use.
	 */
	private static final Dictionary<String,String> morseCodeDict = new Hashtable<String,String>() ;
	/**
	 * Values are unit strings: each '1' is one interval of light and each '0' one interval of
	 * dark. A short mark is "1", a long mark "111", and marks within one character are split by a
	 * single "0". Some values hold a longer run of zeros in the middle, but the whole value is
	 * still labelled with its one character. A character missing from the table yields null, which
	 * the caller skips.
	 */
	private Dictionary<String,String> getMorseCodeDict(){
		// Filled only while empty, so the puts run on the first call and later calls just return
		// the table.
		if(morseCodeDict.isEmpty()){
			// The empty key maps to an empty code, which the caller treats the same as a missing
			// entry.
			morseCodeDict.put("", "");
			// A space is one dark unit. With the four-unit gap the caller adds after every
			// character, that gives five dark units between words.
			morseCodeDict.put(" ", "0");
			morseCodeDict.put("A","10111");
			morseCodeDict.put("B","111010101");
			morseCodeDict.put("C","11101011101");
			morseCodeDict.put("D","1110101");
			morseCodeDict.put("E","1");
			morseCodeDict.put("F","101011101");
			morseCodeDict.put("G","111011101");
			morseCodeDict.put("H","1010101");
			morseCodeDict.put("I","101");
			morseCodeDict.put("J","1011101110111");
			morseCodeDict.put("K","111010111");
			morseCodeDict.put("L","101110101");
			morseCodeDict.put("M","1110111");
			morseCodeDict.put("N","11101");
			morseCodeDict.put("O","11101110111");
			morseCodeDict.put("P","10111011101");
			morseCodeDict.put("Q","1110111010111");
			morseCodeDict.put("R","1011101");
			morseCodeDict.put("S","10101");
			morseCodeDict.put("T","111");
			morseCodeDict.put("U","1010111");
			morseCodeDict.put("V","101010111");
			morseCodeDict.put("W","101110111");
			morseCodeDict.put("X","11101010111");
			morseCodeDict.put("Y","1110101110111");
			morseCodeDict.put("Z","11101110101");
			morseCodeDict.put("1","10111011101110111");
			morseCodeDict.put("2","101011101110111");
			morseCodeDict.put("3","1010101110111");
			morseCodeDict.put("4","10101010111");
			morseCodeDict.put("5","101010101");
			morseCodeDict.put("6","11101010101");
			morseCodeDict.put("7","1110111010101");
			morseCodeDict.put("8","111011101110101");
			morseCodeDict.put("9","11101110111011101");
			morseCodeDict.put("0","1110111011101110111");
			morseCodeDict.put(".","10111010111010111");
			morseCodeDict.put(",","1110111010101110111");
			morseCodeDict.put("?","101011101110101");
			morseCodeDict.put("'","1011101110111011101");
			morseCodeDict.put("!","1110101110101110111");
			morseCodeDict.put("/","1110101011101");
			morseCodeDict.put("(","111010111011101");
			morseCodeDict.put(")","1110101110111010111");
			morseCodeDict.put("&","10111010101");
			morseCodeDict.put(":","11101110111010101");
			morseCodeDict.put(";","11101011101011101");
			morseCodeDict.put("=","1110101010111");
			morseCodeDict.put("+","1011101011101");
			morseCodeDict.put("-","111010101010111");
			morseCodeDict.put("_","10101110111010111");
			morseCodeDict.put("\"","101110101011101");
			morseCodeDict.put("$","10101011101010111");
			morseCodeDict.put("@","10111011101011101");
			// Gets the same code as the plain space, because normalization only collapses runs of
			// two or more and leaves a single ideographic space in place.
			morseCodeDict.put("　","0");
			morseCodeDict.put("あ","11101110101110111");
			morseCodeDict.put("い","10111");
			morseCodeDict.put("う","1010111");
			morseCodeDict.put("え","11101011101110111");
			morseCodeDict.put("お","10111010101");
			morseCodeDict.put("ぁ","11101110101110111");
			morseCodeDict.put("ぃ","10111");
			morseCodeDict.put("ぅ","1010111");
			morseCodeDict.put("ぇ","11101011101110111");
			morseCodeDict.put("ぉ","10111010101");
			morseCodeDict.put("か","101110101");
			morseCodeDict.put("き","1110101110101");
			morseCodeDict.put("く","101010111");
			morseCodeDict.put("け","1110101110111");
			morseCodeDict.put("こ","111011101110111");
			morseCodeDict.put("さ","111010111010111");
			morseCodeDict.put("し","111011101011101");
			morseCodeDict.put("す","11101110111010111");
			morseCodeDict.put("せ","101110111011101");
			morseCodeDict.put("そ","1110111011101");
			morseCodeDict.put("た","11101");
			morseCodeDict.put("ち","101011101");
			morseCodeDict.put("つ","10111011101");
			morseCodeDict.put("っ","10111011101");
			morseCodeDict.put("て","101110101110111");
			morseCodeDict.put("と","10101110101");
			morseCodeDict.put("な","1011101");
			morseCodeDict.put("に","11101011101");
			morseCodeDict.put("ぬ","1010101");
			morseCodeDict.put("ね","1110111010111");
			morseCodeDict.put("の","10101110111");
			morseCodeDict.put("は","111010101");
			morseCodeDict.put("ひ","111011101010111");
			morseCodeDict.put("ふ","11101110101");
			morseCodeDict.put("へ","1");
			morseCodeDict.put("ほ","1110101");
			morseCodeDict.put("ま","11101010111");
			morseCodeDict.put("み","1010111010111");
			morseCodeDict.put("む","111");
			morseCodeDict.put("め","1110101010111");
			morseCodeDict.put("も","1110101011101");
			morseCodeDict.put("や","101110111");
			morseCodeDict.put("ゆ","111010101110111");
			morseCodeDict.put("よ","1110111");
			morseCodeDict.put("ゃ","101110111");
			morseCodeDict.put("ゅ","111010101110111");
			morseCodeDict.put("ょ","1110111");
			morseCodeDict.put("ら","10101");
			morseCodeDict.put("り","111011101");
			morseCodeDict.put("る","111010111011101");
			morseCodeDict.put("れ","11101110111");
			morseCodeDict.put("ろ","10111010111");
			morseCodeDict.put("わ","111010111");
			morseCodeDict.put("ゎ","111010111");
			morseCodeDict.put("を","1011101110111");
			morseCodeDict.put("ん","1011101011101");
			morseCodeDict.put("ゐ","1011101010111");
			morseCodeDict.put("ゑ","1011101110101");

			morseCodeDict.put("ア","11101110101110111");
			morseCodeDict.put("イ","10111");
			morseCodeDict.put("ウ","1010111");
			morseCodeDict.put("エ","11101011101110111");
			morseCodeDict.put("オ","10111010101");
			morseCodeDict.put("ァ","11101110101110111");
			morseCodeDict.put("ィ","10111");
			morseCodeDict.put("ゥ","1010111");
			morseCodeDict.put("ェ","11101011101110111");
			morseCodeDict.put("ォ","10111010101");
			morseCodeDict.put("カ","101110101");
			morseCodeDict.put("キ","1110101110101");
			morseCodeDict.put("ク","101010111");
			morseCodeDict.put("ケ","1110101110111");
			morseCodeDict.put("コ","111011101110111");
			morseCodeDict.put("サ","111010111010111");
			morseCodeDict.put("シ","111011101011101");
			morseCodeDict.put("ス","11101110111010111");
			morseCodeDict.put("セ","101110111011101");
			morseCodeDict.put("ソ","1110111011101");
			morseCodeDict.put("タ","11101");
			morseCodeDict.put("チ","101011101");
			morseCodeDict.put("ツ","10111011101");
			morseCodeDict.put("ッ","10111011101");
			morseCodeDict.put("テ","101110101110111");
			morseCodeDict.put("ト","10101110101");
			morseCodeDict.put("ナ","1011101");
			morseCodeDict.put("ニ","11101011101");
			morseCodeDict.put("ヌ","1010101");
			morseCodeDict.put("ネ","1110111010111");
			morseCodeDict.put("ノ","10101110111");
			morseCodeDict.put("ハ","111010101");
			morseCodeDict.put("ヒ","111011101010111");
			morseCodeDict.put("フ","11101110101");
			morseCodeDict.put("ヘ","1");
			morseCodeDict.put("ホ","1110101");
			morseCodeDict.put("マ","11101010111");
			morseCodeDict.put("ミ","1010111010111");
			morseCodeDict.put("ム","111");
			morseCodeDict.put("メ","1110101010111");
			morseCodeDict.put("モ","1110101011101");
			morseCodeDict.put("ヤ","101110111");
			morseCodeDict.put("ユ","111010101110111");
			morseCodeDict.put("ヨ","1110111");
			morseCodeDict.put("ャ","101110111");
			morseCodeDict.put("ュ","111010101110111");
			morseCodeDict.put("ョ","1110111");
			morseCodeDict.put("ラ","10101");
			morseCodeDict.put("リ","111011101");
			morseCodeDict.put("ル","111010111011101");
			morseCodeDict.put("レ","11101110111");
			morseCodeDict.put("ロ","10111010111");
			morseCodeDict.put("ワ","111010111");
			morseCodeDict.put("ヮ","111010111");
			morseCodeDict.put("ヲ","1011101110111");
			morseCodeDict.put("ン","1011101011101");
			morseCodeDict.put("ヰ","1011101010111");
			morseCodeDict.put("ヱ","1011101110101");

			morseCodeDict.put("が","1011101010000000101");
			morseCodeDict.put("ぎ","11101011101010000000101");
			morseCodeDict.put("ぐ","1010101110000000101");
			morseCodeDict.put("げ","11101011101110000000101");
			morseCodeDict.put("ご","1110111011101110000000101");
			morseCodeDict.put("ざ","1110101110101110000000101");
			morseCodeDict.put("じ","1110111010111010000000101");
			morseCodeDict.put("ず","111011101110101110000000101");
			morseCodeDict.put("ぜ","1011101110111010000000101");
			morseCodeDict.put("ぞ","11101110111010000000101");
			morseCodeDict.put("だ","111010000000101");
			morseCodeDict.put("ぢ","1010111010000000101");
			morseCodeDict.put("づ","101110111010000000101");
			morseCodeDict.put("で","1011101011101110000000101");
			morseCodeDict.put("ど","101011101010000000101");
			morseCodeDict.put("ば","1110101010000000101");
			morseCodeDict.put("び","1110111010101110000000101");
			morseCodeDict.put("ぶ","111011101010000000101");
			morseCodeDict.put("べ","10000000101");
			morseCodeDict.put("ぼ","11101010000000101");
			morseCodeDict.put("ぱ","11101010100000001010111011101");
			morseCodeDict.put("ぴ","11101110101011100000001010111011101");
			morseCodeDict.put("ぷ","1110111010100000001010111011101");
			morseCodeDict.put("ぺ","100000001010111011101");
			morseCodeDict.put("ぽ","111010100000001010111011101");

			morseCodeDict.put("ガ","1011101010000000101");
			morseCodeDict.put("ギ","11101011101010000000101");
			morseCodeDict.put("グ","1010101110000000101");
			morseCodeDict.put("ゲ","11101011101110000000101");
			morseCodeDict.put("ゴ","1110111011101110000000101");
			morseCodeDict.put("ザ","1110101110101110000000101");
			morseCodeDict.put("ジ","1110111010111010000000101");
			morseCodeDict.put("ズ","111011101110101110000000101");
			morseCodeDict.put("ゼ","1011101110111010000000101");
			morseCodeDict.put("ゾ","11101110111010000000101");
			morseCodeDict.put("ダ","111010000000101");
			morseCodeDict.put("ヂ","1010111010000000101");
			morseCodeDict.put("ヅ","101110111010000000101");
			morseCodeDict.put("デ","1011101011101110000000101");
			morseCodeDict.put("ド","101011101010000000101");
			morseCodeDict.put("バ","1110101010000000101");
			morseCodeDict.put("ビ","1110111010101110000000101");
			morseCodeDict.put("ブ","111011101010000000101");
			morseCodeDict.put("ベ","10000000101");
			morseCodeDict.put("ボ","11101010000000101");
			morseCodeDict.put("パ","11101010100000001010111011101");
			morseCodeDict.put("ピ","11101110101011100000001010111011101");
			morseCodeDict.put("プ","1110111010100000001010111011101");
			morseCodeDict.put("ペ","100000001010111011101");
			morseCodeDict.put("ポ","111010100000001010111011101");

			morseCodeDict.put("ー","101110111010111");
			morseCodeDict.put("、","10111010111010111");
			morseCodeDict.put("（","1110101110111010111");
			morseCodeDict.put("）","101110101011101");
		}
		return morseCodeDict;
	}

	private Button btnMorse;
	private TextView txtMorseChar;
	private EditText edtMorse;
	private ViewGroup lytContentHolder;
	/**
	 * Non-null means playback is running; isRunningMorseCode reads only this field.
	 */
	private Timer timer=null;
	/**
	 * Last label written to txtMorseChar, so a character made of several marks sets the text once.
	 */
	private String prevChar=EOL;
	/**
	 * Read on the timer thread at the end of a sequence; set from preferences in startMorseCode
	 * and cleared by releaseTimer.
	 */
	private boolean repeatMorseFlg;
	private ScreenLightHandler handler;
	private MainActivity mainActivity;

	private AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the thread that inflates the view, so the timer task's messages are handled
		// on that thread rather than on the timer thread.
		handler = new ScreenLightHandler(this);
		mainActivity = (MainActivity)getActivity();

		final View v = inflater.inflate(R.layout.morse_code, container, false);

		adView = (AdView)v.findViewById(R.id.adView);
		btnMorse=(Button)v.findViewById(R.id.btnMorse);
		edtMorse=(EditText)v.findViewById(R.id.edtMorse);
		txtMorseChar=(TextView)v.findViewById(R.id.txtMorseChar);
		lytContentHolder=(RelativeLayout)v.findViewById(R.id.content_holder);

		// The listeners use the views found above, so they must be set up after the lookups.
		initBtnMorse();
		initEdtMorse();

		initAd();
		return v;
	}
	@Override
	public void onResume(){
		super.onResume();

		refreshAd();

		// Each return to the foreground starts in the idle state: timer released, label hidden,
		// white background.
		stopMorseCode();
	}

	@Override
	public void onPause(){
		// Stops the timer before leaving the foreground so the task does not keep toggling the
		// light in the background.
		stopMorseCode();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	private void initAd(){
		// No request is made when the layout has no ad view or the debug flag turns ads off.
		if(adView!=null && !Prefs.DEBUG_NO_ADS){
			AdRequest.Builder req = new AdRequest.Builder();
			req.addKeyword("モールス信号");
			req.addKeyword("Morse Code");
			req.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			adView.loadAd(req.build());
		}
	}

	private void initBtnMorse(){
		btnMorse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles playback. Stopping also puts the LED back to the state of the flashlight
				// tab's switch, since stopMorseCode does not touch the LED.
				if(!isRunningMorseCode()){
					startMorseCode();
					hideSoftwareKeyboard();
				}else{
					stopMorseCode();
					refreshAd();
					CameraManager.getInstance().turnFlashlight(getFlashlightSwitchStatus(),mainActivity);
				}
			}
		});
	}

	private void initEdtMorse(){
		edtMorse.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Any editor action starts playback, or restarts it if already running, since
				// startMorseCode releases the old timer first. Returning true consumes the action.
				startMorseCode();
				hideSoftwareKeyboard();
				refreshAd();
				return true;
			}
		});
	}

	/**
	 * The screen is the light: white for an on unit, black for an off unit, and white again when
	 * idle.
	 */
	private void toggleScreenWhiteBackground(boolean whiteFlg){
		if(whiteFlg){
			lytContentHolder.setBackgroundColor(Color.WHITE);
		}else{
			lytContentHolder.setBackgroundColor(Color.BLACK);
		}
	}

	private void showCurrentMorseChar(String c){
		// Null labels are ignored, and an unchanged label leaves the text as it is.
		if(c!=null && !c.equals(prevChar)){
			txtMorseChar.setText(c);
			prevChar=c;
		}
	}

	private void hideMorseChar(){
		btnMorse.setText(getString(R.string.btn_morse));
		txtMorseChar.setText(EOL);
		txtMorseChar.setVisibility(View.GONE);
	}

	/**
	 * Synchronized with startTimer because it runs on the UI thread and also on the timer thread
	 * at the end of a sequence. Clearing repeatMorseFlg here means a released sequence asks for no
	 * repeat.
	 */
	private synchronized void releaseTimer(){
		repeatMorseFlg=false;
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}

	public boolean isRunningMorseCode(){
		// Stays true after the task cancels itself to repeat, because that path does not release
		// the timer; the handler relies on this to restart.
		return (timer!=null);
	}

	public void stopMorseCode(){
		releaseTimer();
		hideMorseChar();
		toggleScreenWhiteBackground(true);
	}

	private boolean isValidMorseMessage(String text){
		return morseMsgPattern.matcher(text).find();
	}

	/**
	 * Uppercases with the root locale, turns each run of two or more spaces into one plain space,
	 * then drops one leading and one trailing space. Example: "  sos " becomes " SOS " and then
	 * "SOS".
	 */
	private String normalizeMorseMessage(String text){
		return text
			.toUpperCase(Locale.ROOT)
			.replaceAll("[\\s　]{2,}"," ")
			.replaceAll("^ | $","");
	}

	/**
	 * Returns null for empty or rejected text, after showing a centred toast for rejected text.
	 * Example: "E" gives "000" + "1" + "0000" + "000", eleven units with only index 3 lit.
	 */
	private MorseCode convertTextToMorseCode(String text){
		if(TextUtils.isEmpty(text)) return null;

		if(!isValidMorseMessage(text)){
			Toast toast = Toast.makeText(mainActivity, R.string.msg_unsupported_char, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return null;
		}

		final MorseCode morseCode = new MorseCode();
		final String msg=normalizeMorseMessage(text);
		// SOS is built by hand with a single dark unit between letters instead of the usual
		// four-unit gap, so it plays as one run: 29 units in all.
		if("SOS".equals(msg)){
			morseCode.append("000", " ");
			morseCode.append("10101", "S");
			morseCode.append("0", " ");
			morseCode.append("11101110111", "O");
			morseCode.append("0", " ");
			morseCode.append("10101", "S");
			morseCode.append("000", " ");
		}else{
			morseCode.append("000", " ");
			// Each code is followed by four dark units. The three dark units before and after the
			// message give a pause at its start and end.
			for(int i=0,l=msg.length();i<l;i++){
				String c=msg.substring(i, i+1);
				String code=getMorseCodeDict().get(c);
				// Characters accepted by the pattern but with no code, such as a backslash, are
				// dropped silently.
				if(!TextUtils.isEmpty(code)){
					morseCode.append(code, c);
					morseCode.append("0000", " ");
				}
			}
			morseCode.append("000", " ");
		}

		return morseCode;
	}

	/**
	 * The preference is stored as a string; any parse failure keeps the default. The value becomes
	 * the timer period in milliseconds, which Timer requires to be positive.
	 */
	private Long getPrefMorseInterval(){
		Long morseInterval = Const.DEFAULT_MORSE_INTERVAL;
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			String s = prefs.getString(Const.PREF_MORSE_INTERVAL, morseInterval.toString());
			morseInterval=Long.valueOf(s);
		}catch(Exception e){
		}
		return morseInterval;
	}

	private synchronized void startTimer(MorseCode morseCode,Long morseInterval,boolean shouldUseLED) {
		// Each Timer owns one background thread that runs the task; releaseTimer cancels it.
		timer = new Timer();
		// The first tick runs at once and later ticks follow at the fixed period.
		timer.schedule(new FlashlightTimerTask(morseCode,shouldUseLED), new Date(), morseInterval);
	}

	private void startMorseCode() {
		final String text=edtMorse.getText().toString();
		// Must come before reading the preference, because releaseTimer clears repeatMorseFlg.
		releaseTimer();

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		repeatMorseFlg=pref.getBoolean(Const.PREF_MORSE_REPEAT, false);

		final MorseCode morseCode = convertTextToMorseCode(text);
		if(morseCode!=null){
			Long morseInterval=getPrefMorseInterval();
			refreshAd();
			btnMorse.setText(getString(R.string.btn_morse_stop));
			txtMorseChar.setVisibility(View.VISIBLE);

			FlashlightFragment fgm= getFlashlightFragment();
			// The LED flashes only when the flashlight tab is in LED mode and the camera allows
			// switching through its parameters; otherwise only the screen flashes.
			if(fgm.usingLedLight() && CameraManager.getInstance().canSwitchLightBySettingParams(mainActivity)){
				startTimer(morseCode,morseInterval,true);
			}else{
				startTimer(morseCode,morseInterval,false);
			}
		}else{
			// With nothing to play, the LED returns to the switch state and the screen shows the
			// idle end mark on white.
			CameraManager.getInstance().turnFlashlight(getFlashlightSwitchStatus(),mainActivity);
			showCurrentMorseChar(EOL);
			toggleScreenWhiteBackground(true);
		}
	}

	private void refreshAd(){
		initAd();
	}

	public void hideSoftwareKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null){
				imm.hideSoftInputFromWindow(edtMorse.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(Exception e){
			// ignore
		}
	}

	private FlashlightFragment getFlashlightFragment(){
		// The flashlight tab must already be registered under this tag, because callers use the
		// result without a null check.
		return (FlashlightFragment)mainActivity.getSupportFragmentManager().findFragmentByTag(Const.TabTag.FLASHLIGHT);
	}

	private boolean getFlashlightSwitchStatus(){
		FlashlightFragment fgm=getFlashlightFragment();
		return fgm.getTglSwitchStatus();
	}

	private static class ScreenLightHandler extends Handler {
		private final MorseCodeFragment fgm;

		private ScreenLightHandler(MorseCodeFragment fgm){
			super();
			this.fgm=fgm;
		}

		@Override
		public void dispatchMessage(Message msg){
			final Bundle data = msg.getData();
			final boolean repeatFlg = data.getBoolean(DATA_SHOULD_REPEAT);
			if(repeatFlg){
				// A repeat still queued when playback was stopped or paused is dropped.
				if(fgm.isRunningMorseCode()){
					fgm.startMorseCode();
				}
			}else{
				final boolean lightOnFlg = data.getBoolean(DATA_LIGHT_ON_OFF);
				final String c = data.getString(DATA_MORSE_CHAR);
				fgm.showCurrentMorseChar(c);
				fgm.toggleScreenWhiteBackground(lightOnFlg);
				// The end mark resets the screen after its white frame has been shown.
				if(EOL.equals(c)){
					fgm.stopMorseCode();
					fgm.refreshAd();
				}
			}
		}
	}

	/**
	 * Inner class so it can reach the fragment's handler, activity, repeat flag and releaseTimer.
	 */
	private class FlashlightTimerTask extends TimerTask{
		private final MorseCode morseCode;
		private int index=0;
		private final CameraManager cameraManager;
		private final boolean shouldUseLED;

		public FlashlightTimerTask(MorseCode morseCode,boolean shouldUseLED){
			this.morseCode=morseCode;
			this.index=0;
			this.shouldUseLED=shouldUseLED;
			this.cameraManager=CameraManager.getInstance();
		}

		@Override
		public void run() {
			int i=index;
			final int morseCodeLength = morseCode.getLength();
			// Ticks run for indexes 0 through the length. At the length the lookups fall back to
			// "off" and " ", so a light still on would be turned off there.
			if(cameraManager!=null
				&& morseCode!=null
				&& morseCodeLength>0
				&& i<=morseCodeLength){

				try{
					final String currentChar = morseCode.getCorrespondingChar(i);
					final boolean lightOnFlg = morseCode.getMorseOnOff(i);
					// Index 0 counts the previous state as off, so the first tick always sends.
					final boolean lightWasOnFlg = (i==0 ? false : morseCode.getMorseOnOff(i-1));

					// The LED is switched and a message posted only when the state changes. For
					// "E" that happens at indexes 0, 3 and 4 only.
					if(i==0 || lightOnFlg!=lightWasOnFlg){
						if(shouldUseLED){
				    		cameraManager.turnFlashlight(lightOnFlg,mainActivity);
						}
						sendMessage(lightOnFlg,currentChar);
					}
				}finally{
					// In finally so the index advances even when nothing was sent.
					index++;
				}
			}else{
				// Past the end: this task stops, but the Timer field stays set until released.
				cancel();
				// With repeat on, the handler restarts playback, which releases this Timer.
				if(morseCode!=null && morseCodeLength>0 && morseCodeLength<i && repeatMorseFlg){
					sendRepeatMessage();
				}else{
					if(shouldUseLED){
						cameraManager.turnFlashlight(getFlashlightSwitchStatus(),mainActivity);
					}
					releaseTimer();
					// Posted after releasing the timer; the handler's stop then hides the label.
					sendMessage(true,EOL);
				}
			}
		}

		private void sendMessage(boolean lightOnFlg,String currentChar){
			Message msg = handler.obtainMessage();
			Bundle data = msg.getData();
			data.putString(DATA_MORSE_CHAR, currentChar);
			data.putBoolean(DATA_LIGHT_ON_OFF, lightOnFlg);
			// The repeat flag is written as false on every frame message so the handler always
			// takes the display branch for it.
			data.putBoolean(DATA_SHOULD_REPEAT, false);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		private void sendRepeatMessage(){
			Message msg = handler.obtainMessage();
			Bundle data = msg.getData();
			data.putBoolean(DATA_SHOULD_REPEAT, true);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Two builders kept the same length by appending one label per unit, so index i of each
	 * describes the same tick.
	 */
	private static class MorseCode{
		private final StringBuilder morseSequence = new StringBuilder();
		private final StringBuilder textSequence = new StringBuilder();
		/**
		 * The label must be one character, as every caller here passes, or the two sequences would
		 * fall out of step.
		 */
		public MorseCode append(String morseCode,String correspondingChar){
			morseSequence.append(morseCode);
			for(int i=0;i<morseCode.length();i++){
				textSequence.append(correspondingChar);
			}
			return this;
		}
		public boolean getMorseOnOff(int index){
			// Any index outside the sequence reads as off.
			if(index>=0 && index<morseSequence.length()){
				return (morseSequence.charAt(index)=='1' ? true : false);
			}else{
				return false;
			}
		}
		public String getCorrespondingChar(int index){
			// Any index outside the labels reads as a single space.
			if(index>=0 && index<textSequence.length()){
				return textSequence.substring(index,index+1);
			}else{
				return " ";
			}
		}
		public int getLength(){
			return morseSequence.length();
		}
	}
}
