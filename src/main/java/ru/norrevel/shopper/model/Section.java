/*
 * Holds a catalog section read from JSON by Gson: id and title come from BaseIdTitleEntity, while
 * images, the subsections flag and mobile text come from the annotated keys. Subsections and a
 * drawable resource id have no JSON key and are filled in code through their setters. The inner
 * Images class holds three image strings, and ApiList wraps a list of sections under the
 * "sections" key.
 */
package ru.norrevel.shopper.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Section extends BaseIdTitleEntity implements Serializable {

    @SerializedName("images")
    @Expose
    private Images images;

    /**
     * Boxed, so it stays null when the key is absent instead of defaulting to false.
     */
    @SerializedName("subsections_exists")
    @Expose
    private Boolean subsectionsExists;

    @SerializedName("mobile_text")
    @Expose
    private String mobileText;

    private List<Section> subsections;

    /**
     * Static, so Gson neither reads nor writes it.
     */
    public static final String SECTION_ALL = "~all";

    /**
     * Plain int with no JSON annotation; it stays 0 until setDrawableID is called.
     */
    public int DrawableID;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Images getImages() {
        return images;
    }

    public Boolean getSubsectionsExists() {
        return subsectionsExists;
    }

    public String getMobileText() {
        return mobileText;
    }

    public int getDrawableID() {
        return DrawableID;
    }

    public List<Section> getSubsections() {
        return subsections;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public void setSubsectionsExists(Boolean subsectionsExists) {
        this.subsectionsExists = subsectionsExists;
    }

    public void setMobileText(String mobileText) {
        this.mobileText = mobileText;
    }

    public void setDrawableID(int drawableID) {
        DrawableID = drawableID;
    }

    public void setSubsections(List<Section> subsections) {
        this.subsections = subsections;
    }

    public class Images implements Serializable {

        @SerializedName("mobile_brand")
        @Expose
        private String mobileBrandImageUrl;

        @SerializedName("brand")
        @Expose
        private String brandImageUrl;

        @SerializedName("app_image")
        @Expose
        private String appImage;

        public String getBrandImageUrl() {
            return brandImageUrl;
        }

        public String getMobileBrandImageUrl() {
            return mobileBrandImageUrl;
        }

        public String getAppImageUrl() {
            return appImage;
        }

    }


    /**
     * Wraps the "sections" array; sections stays null if the key is missing.
     */
    public class ApiList {

        @SerializedName("sections")
        @Expose
        private List<Section> sections = null;

        public List<Section> getSections() {
            return sections;
        }

    }
}
