package ru.norrevel.shopper.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Бонусы, полезная нагрузка ответа апи на их запрос.
 */
public class Bonus extends BaseIdTitleEntity implements Serializable {

    public String image_url;
    public String preview_image_url;
    public String description;
    public Date started_at;
    public Date expired_at;
    public Date created_at;
    public obtaining obtaining;
    public double reward;
    public int progress;
    public int current_progress;
    public int count;
    public List<Promotion> promotions;

    /**
     * Прогресс бонуса в процентах.
     * @return Прогресс бонуса в процентах.
     */
    public int getProgress() {
        // With count 0 the result is 0, which avoids dividing by zero. The result is truncated,
        // not rounded, so 2 of 3 gives 66. The progress field is not read here.
        if (count > 0) {
            return (int) ((float) current_progress / (float)count * 100);
        }
        return 0;
    }

    /**
     * Текст для отображения прогресса бонуса.
     * @return текст для отображения прогресса бонуса.
     */
    public String getProgressText() {
        // Raw counters such as "3/4", unrelated to the percentage above.
        return String.format("%d/%d", current_progress, count);
    }

    /**
     * Текст для отображения вознаграждения за бонус.
     * @return текст для отображения вознаграждения за бонус.
     */
    public String getRewardText() {
        // Rounds to a whole number, half up, e.g. 9.5 gives "10".
        return String.format("%.0f", reward);
    }

    /**
     * Текст для дата окончания акции бонуса.
     * @return текст для дата окончания акции бонуса.
     */
    public String getExpiredAtText() {
        // A null date gives an empty string, so the label can be shown without a separate check.
        // The date uses the device's default locale.
        if (expired_at != null) {
            // TODO: устранить хардкод
            return String.format("до %s", new SimpleDateFormat("dd.MM.yyyy").format(expired_at));
        }

        return "";
    }

    /**
     * Текст для дата начала акции бонуса.
     * @return текст для дата начала акции бонуса.
     */
    public String getStartedAtText() {
        // Same rule as the end date: a null start date gives "".
        if (started_at != null) {
            // TODO: устранить хардкод
            return String.format("с %s", new SimpleDateFormat("dd.MM.yyyy").format(started_at));
        }

        return "";
    }

    /** Является ли полезной нагрузкой ответа апи на запрос бонусов. */
    public static class ApiList {
        public List<Bonus> bonuses;
    }

    /**
     * Обязанности
     */
    public static class obtaining implements Serializable {
        public String id;
    }

}
