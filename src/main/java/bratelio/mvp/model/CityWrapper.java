/*
 * Holds one City that Gson fills from the JSON field "city".
 */
package bratelio.mvp.model;

import com.google.gson.annotations.SerializedName;

public class CityWrapper {

    @SerializedName("city")
    private City mCity;

    public CityWrapper() {
    }

    public City getCity() {
        return mCity;
    }
}
