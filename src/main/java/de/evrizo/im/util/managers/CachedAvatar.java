/*
 * Pairs a cached avatar bitmap with a flag marking the entry for removal.
 */
package de.evrizo.im.util.managers;

import android.graphics.drawable.BitmapDrawable;

class CachedAvatar {
	
	public BitmapDrawable bitmap;
	public boolean toRemove;
	
	public CachedAvatar(boolean toRemove, BitmapDrawable bitmap){
		this.toRemove = toRemove;
		this.bitmap = bitmap;
	}

}
