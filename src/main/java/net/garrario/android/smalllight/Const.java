/*
 * Holds the shared constants: the log tag, preference keys with a default Morse interval, an
 * intent extra key, and the tab tags. MainActivity and the fragments use those tags both to create
 * the tabs and to find each other's fragments through the fragment manager.
 */
package net.garrario.android.smalllight;

/**
 * Only static members are used. The private constructor keeps the class from being instantiated.
 */
public class Const {
  // ////////////////////////////////////////////////////////////////////////////
  // 共通(全体)
  // ////////////////////////////////////////////////////////////////////////////
  /** ログ用タグ */
  public static final String LOG_TAG = "SmallLight";

  // ////////////////////////////////////////////////////////////////////////////
  // 処理短縮用
  // ////////////////////////////////////////////////////////////////////////////
  private Const() {
  }

  // ////////////////////////////////////////////////////////////////////////////
  // 環境設定
  // ////////////////////////////////////////////////////////////////////////////
  /** モールス信号の利用間隔(msec) */
  public static final String PREF_MORSE_INTERVAL = "PREF_MORSE_INTERVAL_NEW";
  /** デフォルトのモールス信号の利用間隔(msec) */
  public static final long DEFAULT_MORSE_INTERVAL = 200;
  /** モールス信号の繰り返し実行有無 */
  public static final String PREF_MORSE_REPEAT = "PREF_MORSE_REPEAT";
  /** 現版数 */
  public static final int CURRENT_APP_VERSION = 20;
  /** デフォルトのオンオフ設定 */
  public static final String PREF_DEFAULT_ON_OFF = "PREF_DEFAULT_ON_OFF";

  // ////////////////////////////////////////////////////////////////////////////
  // インテント
  // ////////////////////////////////////////////////////////////////////////////
  /**
   * インテント
   */
  public static final class Intents {

    /**
     * メイン画面。
     */
    public static final class Main {

      /** フラッシュライトステータス */
      public static final String FLASHLIGHT_STATUS = "FLASHLIGHT_STATUS";
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // タブタグ
  // ////////////////////////////////////////////////////////////////////////////
  public static final class TabTag {

    /** フラッシュライトタブ。 */
    public static final String FLASHLIGHT = "FLASHLIGHT";
    /** モールス信号タブ。 */
    public static final String MORSE_CODE = "MORSE_CODE";
  }
}
