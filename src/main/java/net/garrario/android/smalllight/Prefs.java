package net.garrario.android.smalllight;

/**
 * Holds a mutable static debug flag; the private constructor blocks instantiation.
 */
public class Prefs {

    public static boolean DEBUG_NO_ADS = false;
    
    private Prefs() {}
    
}
