/*
 * Looks up Android resource ids by name at runtime through getIdentifier, keeping one cache per
 * resource type. Lookups use the package name chosen by setup. Drawable, string, style and layout
 * names get the "ppy_" prefix by default, while id() and the two-argument drawableID can use raw
 * names. Each public lookup logs a failure and returns 0 instead of throwing.
 */
package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

public class RR {

    private static String PACKAGE_NAME;

    private static final String PREFIX = "ppy_";

    private static final IDCache DRAWABLE_IDS = new IDCache("drawable");
    private static final IDCache IDS = new IDCache("id");
    private static final IDCache STRING_IDS = new IDCache("string");
    private static final IDCache STYLE_IDS = new IDCache("style");
    private static final IDCache LAYOUT_IDS = new IDCache("layout");

    /**
     * The configured package name wins; the application's own package name is used only when that
     * is null.
     */
    public static void setup() {
    	if(PACKAGE_NAME == null) {
    		PACKAGE_NAME = PapayaConfig.PACKAGE_NAME;
    	}
        if (PACKAGE_NAME == null)
            PACKAGE_NAME = Papaya.getApplicationContext().getPackageName();
    }
    
    /**
     * The name gets the prefix, so layoutID("main") resolves "ppy_main" of type layout.
     */
    public static int layoutID(String name){
    	int value = 0;
    	try{
	    	value = LAYOUT_IDS.get(name);
    	}catch(Exception e){
	    	LogUtils.e(e, "Failed to get layout id: "+name);
    	}
    	return value;
    }

    public static int drawableID(String name, boolean addPrefix) {
        int value = 0;
        try{
        	value = DRAWABLE_IDS.get(name, addPrefix);
        }catch(Exception e){
        	LogUtils.e(e, "Failed to get drawable id: "+name);
        }
        return value;
    }
    
    public static int drawableID(String name) {
    	int value = 0;
    	try{
    		value = DRAWABLE_IDS.get(name);
    	}catch(Exception e){
    		LogUtils.e(e, "Failed to get drawable id: "+name);
    	}
        return value;
    }

    public static int id(String name) {
        int value = 0;
        try{
            value = IDS.get(name, false);
        }catch(Exception e){
            LogUtils.e(e, "Failed to get id: "+name);
        }
        return value;
    }

    public static int stringID(String name) {
        int value = 0;
        try{
            value = STRING_IDS.get(name);
        }catch(Exception e){
            LogUtils.e(e, "Failed to get string id: "+name);
        }
        return value;
    }

    public static int styleID(String name) {
        int value = 0;
        try{
            value = STYLE_IDS.get(name);
        }catch(Exception e){
            LogUtils.e(e, "Failed to get style id: "+name);
        }
        return value;
    }

    private static final class IDCache {

        public IDCache(String type) {
            this.type = type;
        }

        /**
         * Applies the prefix by default.
         */
        public int get(String name) {
            return get(name, true);
        }

        /**
         * The cache key is the name after prefixing, so get("x", true) and get("ppy_x", false)
         * share one entry. A result of 0 is logged and cached too, so a missing resource is looked
         * up and logged only once per name.
         */
        public int get(String name, boolean addPrefix) {
            if(addPrefix) name = PREFIX + name;
            Integer value = ids.get(name);
            if (value == null) {
                value = Papaya.getApplicationContext().getResources().getIdentifier(name, type, PACKAGE_NAME);
                if (value==0) {
                	LogUtils.e("id of %s for %s is 0", type, name);
                }
                ids.put(name, value);
            }
            return value;
        }
 
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        String type;
    }
}
