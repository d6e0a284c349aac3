/*
 * Applies custom typefaces to view trees and lazily loads four font files from the app's assets.
 * Init must run first to capture the AssetManager. After that, each getter creates its typeface on
 * first use and caches it in a static field, so later calls return the same instance.
 */
package me.galvitix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class GalvitixFont {
    /**
     * Set by Init and null until then; every getter reads it when its font is not yet cached.
     */
    private static AssetManager asset = null;


    private static Typeface mFontProximaNovaSemibold=null;
    private static Typeface mFontProximaNovaReg=null;
    private static Typeface mFontProximaNovaLight=null;
    private static Typeface mFontProximaNovaThin=null;
    public static void Init( Context context ){

        asset= context.getAssets();
    }

    /**
     * Walks the view tree depth first, recursing into every ViewGroup child and setting the
     * typeface on each text-bearing leaf it reaches.
     */
    public static void setTypeface(Typeface type, View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                setTypeface(type, child);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(type);
        }else if (v instanceof Button) {
            ((Button) v).setTypeface(type);
        }else if (v instanceof EditText) {
            ((EditText) v).setTypeface(type);
        }
    }

    /**
     * Creates the typeface from assets on the first call and returns the cached one afterwards.
     * The other three getters follow the same pattern, each with its own file and field.
     */
    public static Typeface getProximaNovaSemibold(){
        if(mFontProximaNovaSemibold==null){
            mFontProximaNovaSemibold = Typeface.createFromAsset(asset, "fonts/ProximaNova-Sbold.ttf");

        }
        return mFontProximaNovaSemibold;
    }

    public static Typeface getProximaNovaReg(){
        if(mFontProximaNovaReg==null){
            mFontProximaNovaReg = Typeface.createFromAsset(asset, "fonts/ProximaNova-Reg.ttf");

        }
        return mFontProximaNovaReg;
    }

    public static Typeface getProximaNovaLight(){
        if(mFontProximaNovaLight==null){
            mFontProximaNovaLight = Typeface.createFromAsset(asset, "fonts/ProximaNova-Light.ttf");

        }
        return mFontProximaNovaLight;
    }

    public static Typeface getProximaNovaThin(){
        if(mFontProximaNovaThin==null){
            mFontProximaNovaThin = Typeface.createFromAsset(asset, "fonts/ProximaNova-Thin.ttf");

        }
        return mFontProximaNovaThin;
    }
}
