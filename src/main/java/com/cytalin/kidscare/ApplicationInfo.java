/*
 * Holds one launcher entry: title, icon, package and launch intent. Identity is the pair of title
 * and target activity class name, and equals and hashCode agree on those two fields.
 */
package com.cytalin.kidscare;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Represents a launchable application. An application is made of a name (or title), an intent
 * and an icon.
 */
class ApplicationInfo {
    CharSequence title;
    Intent intent;
    Drawable icon;
    String packageName;
    boolean filtered;

    /**
     * Builds a MAIN/LAUNCHER intent for the given component; the flags passed in replace any set
     * before.
     */
    final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }
    
    @Override
    public boolean equals(Object o) {
    	boolean isEqual;
    	if (this == o) {
    		isEqual = true;
    	} else if ((o instanceof ApplicationInfo)) {
    		ApplicationInfo that = (ApplicationInfo) o;
    		// Both sides need a non-null title and an intent with a component. Package, icon and
    		// the filtered flag are ignored, so two entries that differ only in icon are equal.
    		if (this.title.equals(that.title) && this.intent.getComponent().getClassName().equals(that.intent.getComponent().getClassName())) {
    			isEqual = true;
    		} else {
    			isEqual = false;	
    		}
    	} else {
    		isEqual = false;
    	}
    	return isEqual;
    }
    
    @Override
    public int hashCode() {
    	int result = 0;
    	result = (title != null ? title.hashCode() : 0);
    	String className = intent.getComponent().getClassName();
    	// Standard 31-multiplier mix: a title hash h and a class-name hash c give 31*h + c, over
    	// the same fields equals compares.
    	result = 31 * result + (className != null ? className.hashCode() : 0);
    	return result;
    }
}
