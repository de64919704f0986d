/*
 * Describes one action within a promotion: its reward, completion flag, type, optional video and
 * quiz questions. The id and title come from BaseIdTitleEntity.
 */
package ru.norrevel.shopper.model;

import java.io.Serializable;
import java.util.List;

/**
 * Действия по акции
 */
public class Action extends BaseIdTitleEntity implements Serializable {

    public String image_url;
    public Boolean achieved;
    public double reward;

    public String video_url; // Ссылка на видео
    public String description;

    public List<Question> questions;

    public enum actionType implements Serializable {
        add, barcode, code, plain, quiz, share, video
    }

    public actionType type;

    /**
     * Rounds reward half up to a whole number, so 12.5 gives "13".
     */
    public String getRewardText() {
        return String.format("%.0f", reward);
    }

    public static class Question implements Serializable {
        public String id;
        public String text;
    }

}
