/*
 * Holds a banner's image, title, app text and click target as read from the API. Gson fills
 * mobileTextApp from the mobile_app_text key, and ApiList wraps the banners array of a response.
 */
package ru.norrevel.shopper.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import instruments.enums.TargetTypeEnum;

import java.io.Serializable;
import java.util.List;

/**
 * Баннер.
 */
public class Banner implements Serializable {

    public static final String SECTION_BANNER = "section_banner";

    public enum Placing implements Serializable {
        mobile_catalog
    }

    public String id;
    public String image_url;
    public TargetTypeEnum target_type;
    public String title;
    @SerializedName("mobile_app_text") public String mobileTextApp;
    public LinkedTreeMap<String, Object> target;

    /** Полезная нагрузка ответа апи. */
    public class ApiList {
        public List<Banner> banners;
    }
}
