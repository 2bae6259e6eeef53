/*
 * Lazily finds the AppConstants implementation by reflection, trying three class names in a fixed
 * order, and caches an instance of the first class that loads.
 */
package com.meltaria.ztextcore.core;

public class ConstantsLoader {

    private static final String tag = ConstantsLoader.class.getSimpleName();
    
    private static AppConstants instance = null;

    private ConstantsLoader() {
    }

    public static AppConstants getConstants() {
        if (instance == null) {
        	Class cls = null;
        	try {
        		cls = Class.forName("com.meltaria.textforsure.b");
        	} catch(Exception e) { }
        	// Each later lookup runs only when the earlier ones found no class.
        	if (cls == null) {
        		try {
        			cls = Class.forName("com.meltaria.ztext.MmsConstantsImplzText");
        		} catch(Exception e) { }
        	}
        	if (cls == null) {
        		try {
        			cls = Class.forName("com.meltaria.securemessenger.mmsapi15.hybrid.MmsConstantsImplzTextSecureMessenger");
        		} catch(Exception e) { }
        	}
        	// With no class found, cls is null, the exception is swallowed and instance stays
        	// null, so null is returned and the next call searches again.
        	try {
        		instance = (AppConstants)cls.newInstance();
        	} catch(Exception e) { }
        }
        return instance;
    }
}
