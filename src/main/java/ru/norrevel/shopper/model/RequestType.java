/*
 * Describes one payout option with its price, commission, minimum amount and an optional
 * validation regexp held in the nested Validation. ApiList wraps request_types.
 */
package ru.norrevel.shopper.model;

import java.io.Serializable;
import java.util.List;

public class RequestType extends BaseIdTitleEntity implements Serializable {

    public static final String PHONE_TYPE_MOBILE_AUTO = "авто";
    public static final String VKPAY_TYPE = "VK Pay";

    public enum Type {
        cash
    }

    public String type; // Type of payout
    public String image_url;
    public String description;
    public double price;
    public Validation validation;

    public double commission;
    public double minimum_amount;

    public static class Validation extends BaseIdTitleEntity implements Serializable {
        public String slug;

        /** Регулярное выражение для валидации. */
        public String regexp;
    }

    /**
     * Rounds price half up to a whole number in the default locale, so 99.5 gives "100".
     */
    public String getPriceText() {
        return String.format("%.0f", price);
    }

    public static class ApiList {
        public List<RequestType> request_types;
    }
}
