/*
 * Holds a label, a one-character key, an optional icon and an integer action for one menu or grid
 * entry. Entries are compared by key, and equals also accepts a plain String equal to the key.
 */
package de.evrizo.im.newvisual.model;

import android.graphics.drawable.Drawable;

public class SimpleIconifiedText {

    private int action = 0;

    private String text = "";

    private String key = null;

    private Drawable icon = null;
    
    private Drawable optionalIcon = null; 

    public SimpleIconifiedText(String text, char key, Drawable bullet,
    		Drawable optIcon) {
        icon = bullet;
        this.text = text;
        setCharKey(key);
        setOptionalIcon(optIcon);
    }
    
    private void setCharKey(char key) {
    	// The char is stored as a one-character string, so getCharKey reads the same char back
    	// through charAt(0).
    	this.key = "" + key;
    }
    
    public String getText() {
        return text;
    }

    public String getKey() {
        return key;
    }
    
    public char getCharKey() {
    	return key.charAt(0);
    }
    
    public void setOptionalIcon(Drawable optIcon){
    	optionalIcon = optIcon;
    }
    
    public Drawable getOptionalIcon(){
    	return optionalIcon;
    }

    @Override
    public boolean equals(Object o){
    	boolean res = false;
    	if (o instanceof SimpleIconifiedText) {
    		SimpleIconifiedText siText = (SimpleIconifiedText) o;
    		res = getKey().equals(siText.getKey());
    	} else if (o instanceof String) {
    		String s = (String) o;
    		res = getKey().equals(s);
    	} else {
    		res = super.equals(o);
    	}
    	return res;
    }

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
    
}
