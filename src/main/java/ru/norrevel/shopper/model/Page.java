/*
 * Page content with a slug, on top of id and title.
 */
package ru.norrevel.shopper.model;

public class Page extends BaseIdTitleEntity {

    public String body;
    public String slug;

}
