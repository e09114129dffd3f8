package com.elvaza.kate.api;

/**
 * VkResponce, содержащий только строковые данные
 */
public class SimpleStringResponce extends VkResponce {
    private String mData;
    
    public SimpleStringResponce(String data, VkResponceType type) {
        mData = data;
        // mType is inherited from VkResponce. Listeners switch on it before casting to this class.
        mType = type;
    }
    
    /**
     * @return строковые данные VkResponce
     */
    public String getData() {
        return mData;
    }
}
