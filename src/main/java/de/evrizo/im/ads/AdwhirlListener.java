package de.evrizo.im.ads;

public class AdwhirlListener {

    /**
     * Called when the loaded advertisement changes its size.
     *
     * @param width
     * @param height
     */
    public void sizeChanged(int width, int height) {
    }
    
}
