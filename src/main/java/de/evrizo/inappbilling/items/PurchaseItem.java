package de.evrizo.inappbilling.items;

import android.os.Parcel;
import android.os.Parcelable;

import de.evrizo.inappbilling.Consts;

import org.apache.commons.lang.StringUtils;

/**
 * A product of the shop with its purchase state. The image and button arrays hold the default
 * theme's resource first and the dark theme's (theme 1) second.
 */
public class PurchaseItem implements Parcelable {
    private final ProductsCode code;
    private final String name;
    private final Consts.PurchaseState state;
    private final int subscription;
    private final int[] images;
    private final int[] buttons;
    private final int titleResource;
    private final int textResource1;
    private final int textResource2;

    public PurchaseItem(String name, Consts.PurchaseState state) {
        this(null, name, state, 0, null, null, 0, 0, 0);
    }

    public PurchaseItem(ProductsCode code, String name, Consts.PurchaseState state, int subscription, int[] images,
            int[] buttons, int titleResource, int textResource1, int textResource2) {
        this.code = code;
        this.name = name;
        this.state = state;
        this.subscription = subscription;
        this.images = images;
        this.buttons = buttons;
        this.titleResource = titleResource;
        this.textResource1 = textResource1;
        this.textResource2 = textResource2;
    }

    private PurchaseItem(Parcel in) {
        this((ProductsCode) in.readSerializable(), in.readString(), (Consts.PurchaseState) in.readSerializable(),
                in.readInt(), in.createIntArray(), in.createIntArray(), in.readInt(), in.readInt(), in.readInt());
    }

    public ProductsCode getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The purchase state; the store table keeps it in its "quantity" column.
     */
    public Consts.PurchaseState getQuantity() {
        return state;
    }

    public boolean isPurchased() {
        return state == Consts.PurchaseState.PURCHASED;
    }

    public boolean isSubscription() {
        return subscription == 1;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public int getTextResource1() {
        return textResource1;
    }

    public int getTextResource2() {
        return textResource2;
    }

    public int getImageResource(int theme) {
        return images[theme == 1 ? 1 : 0];
    }

    public int getButtonResource(int theme) {
        return buttons[theme == 1 ? 1 : 0];
    }

    /**
     * Items built at different times for the same product are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseItem && code == ((PurchaseItem) o).code && StringUtils.equals(name, ((PurchaseItem) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(code);
        dest.writeString(name);
        dest.writeSerializable(state);
        dest.writeInt(subscription);
        dest.writeIntArray(images);
        dest.writeIntArray(buttons);
        dest.writeInt(titleResource);
        dest.writeInt(textResource1);
        dest.writeInt(textResource2);
    }

    public static final Parcelable.Creator<PurchaseItem> CREATOR = new Parcelable.Creator<PurchaseItem>() {
        public PurchaseItem createFromParcel(Parcel in) {
            return new PurchaseItem(in);
        }

        public PurchaseItem[] newArray(int size) {
            return new PurchaseItem[size];
        }
    };
}
