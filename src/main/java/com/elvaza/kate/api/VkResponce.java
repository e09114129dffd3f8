package com.elvaza.kate.api;

/**
 * Это обертка для ответов от API
 * Хранит тип отетва и предпогалает механизм извлечения данных
 * ответов с каджым конкретным типом
 */
public class VkResponce {
    protected VkResponceType mType;
    
    /**
     * Callers check this type before casting to a concrete subclass such as SimpleStringResponce.
     */
    public VkResponceType getType(){
        return mType;
    }
}
