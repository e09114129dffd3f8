/*
 * Supplies device-contact photos for contact list elements to the background loader, and falls
 * back to the shared default avatar when there is no photo.
 */
package de.evrizo.im.util.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.managers.DeviceContactsManager;

public class BeepAsyncImageLoader extends AsyncImageLoader<ContactListElement> {

    BitmapDrawable mdefaultImage;


    public BeepAsyncImageLoader(BitmapDrawable defaultImage) {
        this.mdefaultImage = defaultImage;

    }

    @Override
    public ImageLoadResult getBitmap(ContactListElement cle) {

        Bitmap beepAva =  DeviceContactsManager.getInstance().loadContactPhoto(cle.getIdInDeviceCLStore(), cle.getName());
        BitmapDrawable drawable;
        if ( beepAva != null ) {
            drawable = new BitmapDrawable(beepAva);
        } else {
            drawable =  AvatarManager.AVATAR_DEF;
        }
        // The hash is built by the element's own generator from the row byte count of the chosen
        // bitmap, so a fallback result also carries a hash.
        return new ImageLoadResult(drawable, cle.generateBeepAvatarHash(drawable.getBitmap().getRowBytes()));
    }
}
