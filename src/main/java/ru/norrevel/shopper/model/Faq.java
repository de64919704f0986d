/*
 * A question and answer pair from the API, wrapped by ApiList; toString prints "id: question -
 * answer".
 */
package ru.norrevel.shopper.model;

import java.util.List;

public class Faq {

    public String id;
    public String question;
    public String answer;

    public class ApiList {
        public List<Faq> faqs;
    }

    @Override
    public String toString() {
        return String.format("%s: %s - %s", id, question, answer);
    }
}
