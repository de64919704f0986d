/*
 * Shared id and title base for API models; toString joins them as "id: title".
 */
package ru.norrevel.shopper.model;

import java.io.Serializable;

public class BaseIdTitleEntity implements Serializable {

    public String id;
    public String title;

    @Override
    public String toString() {
        return String.format("%s: %s", id, title);
    }

}
