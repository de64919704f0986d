/*
 * Holds a retail chain's promotion counts, reward sums and flags as read from the API, and formats
 * those numbers for display. ApiList wraps the retailers array and is an inner class.
 */
package ru.norrevel.shopper.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Сеть (Спар/Ашан)
 */
public class Retailer extends BaseIdTitleEntity implements Serializable {

    public String image_url;
    public int promotions_count;
    public int recent_promotions_count;
    public double reward_sum;
    public double maximum_reward_sum;
    @SerializedName("favorite")
    public Boolean favorite;
    public Boolean lc_supported;

    @SerializedName("pharmacy")
    public Boolean pharmacy;

    public Boolean getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Boolean pharmacy) {
        this.pharmacy = pharmacy;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public class ApiList {
        public List<Retailer> retailers;
    }

    /**
     * Counts print as plain integers in the default locale.
     */
    public String getPromotionsCountText() {
        return String.format("%d", promotions_count);
    }
    public String getRecentPromotionsCountText() {
        return String.format("%d", recent_promotions_count);
    }
    /**
     * Returns a boxed Boolean that is true once at least one recent promotion exists.
     */
    public Boolean hasRecentPromotions() { return recent_promotions_count > 0; }

    /**
     * Sums round half up to whole numbers, so 1499.5 gives "1500".
     */
    public String getMaxRewardsSumText() {
        return String.format("%.0f", maximum_reward_sum);
    }
    public String getRewardsSumText() { return String.format("%.0f", reward_sum); }
}
