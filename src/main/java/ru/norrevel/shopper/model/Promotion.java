/*
 * Describes a promotion as Gson reads it from API JSON, together with the user's involvement, its
 * actions and the linked retailers, sections, companies, brands and trademarks. Status checks read
 * involvement.state, or compare dates with the current clock. Text getters format rewards, dates
 * and retailer names for display, two of them through Android Resources. Involment, Retailer,
 * ApiResult and ApiList are inner classes tied to an enclosing Promotion.
 */
package ru.norrevel.shopper.model;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import ru.norrevel.shopper.R;

/**
 * Акция
 */
public class Promotion extends BaseIdTitleEntity implements Serializable {

    @SerializedName("image_preview_url")
    private String previewUrl;

    @SerializedName("rules_doc")
    private String rulesDoc;

    public enum promotionState implements Serializable{
        active, sold_out, expired
    }

    @SerializedName("minimum_cash_out")
    private Integer minCashOut;

    /**
     * Состояние акции
     */
    public promotionState state;

    /**
     * Время закрытия акции. Если время закрытия не указано, то акция закрытие по expired_at
     */
    public Date closed_at;

    /**
     * Вознаграждение за выполнение всех действий
     */
    public double maximum_reward;

    /**
     * URL изображения
     */
    public String image_url;

    /**
     * Время окончания акции
     */
    public Date expired_at;

    /**
     * Время начала акции
     */
    public Date started_at;

    /**
     * Кэшбэк без комиссии.
     */
    @SerializedName("cashback_without_commission")
    private boolean cashbackWithoutCommission;

    /** Процент кэшбэка промокодов.*/
    @SerializedName("percentage_of_price")
    private int cashBackPercent;

    /**
     * Описание
     */
    public String description;

    /**
     * Ссылка, по которой можно поделиться
     */
    public String share_page_url;

    public Boolean recent;

    /**
     * Интерес к акции. Может отсутствовать, это означает что пользователь не интересуется данной акцией
     */
    public Involment involvement;

    /**
     * Ретейлеры (объединенные ретейлеры)
     */
    public List<Retailer> retailers;

    /**
     * Действия
     */
    public List<Action> actions;

    /**
     * These lists are returned and stored as the same references, with no copy.
     */
    private List<Section> sections;

    private List<Company> companies;

    private List<Brand> brands;

    private List<Trademark> trademarks;

    @SerializedName("promo_codes_reward_text")
    private String promoRewardText;

    //флаг обозначающий что данная акция работает с промокодами
    private boolean with_codes;

    private boolean isInProcessing;


    public String getPromoRewardText() {
        return promoRewardText;
    }

    public void setPromoRewardText(String promoRewardText) {
        this.promoRewardText = promoRewardText;
    }

    /** {@link #cashbackWithoutCommission}. */
    public boolean isCashbackWithoutCommission() {
        return cashbackWithoutCommission;
    }

    /** {@link #cashbackWithoutCommission}. */
    public void setCashbackWithoutCommission(final boolean value) {
        cashbackWithoutCommission = value;
    }

    /**
     * {@link #cashbackWithoutCommission}, с использованием доп.логики.
     *
     * @return {@code true} - надо, {@code false} - нет.
     * @see #isCashbackWithoutCommission()
     */
    public boolean isNeedToBeWithPhoneConfirmed() {
        // Delegates to isCashbackWithoutCommission, so both always agree.
        return isCashbackWithoutCommission();
    }

    /**
     * Closed only when closed_at is set and strictly earlier than now; with no closed_at this
     * returns false even after expired_at has passed.
     */
    public boolean isPromotionClosed() {
        Date now = new java.util.Date();
        return closed_at != null && closed_at.before(now);
    }

    /**
     * @return минимальные суммы вывода
     */
    public Integer getMinCashOut() { return minCashOut; }

    /**
     * Any minimum, zero included, counts as available; only a null minCashOut disables it.
     */
    public boolean isInstantCashbackAvailable() {
        return minCashOut != null;
    }

    public void setMinCashOut(Integer minCashOut) { this.minCashOut = minCashOut; }

    /**
     * @return урл иконки дополнительного изображения для списка акций
     */
    public String getPreviewUrl() { return previewUrl; }

    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }

    /**
     * @return правила акции
     */
    public String getRulesDoc() {
        return rulesDoc;
    }

    public void setRulesDoc(String rulesDoc) {
        this.rulesDoc = rulesDoc;
    }


    /**
     * @return каталоги к корорым принадлежит данная акция
     */
    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public List<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(List<Company> companies) {
        this.companies = companies;
    }

    public List<Brand> getBrands() {
        return brands;
    }

    public void setBrands(List<Brand> brands) {
        this.brands = brands;
    }

    public List<Trademark> getTrademarks() {
        return trademarks;
    }

    public void setTrademarks(List<Trademark> trademarks) {
        this.trademarks = trademarks;
    }

    /**
     * В процессе ли подтверждения.
     */
    public boolean isInProcessing() {
        // Waiting involvement means in processing; no involvement means false.
        return involvement != null && involvement.state == InvolvementState.waiting;
    }

    /**
     * Максимальное количетво повторений.
     */
    @SerializedName("max_repetition")
    private int maxRepetition;

    public int getMaxRepetition() {
        return maxRepetition;
    }

    public void setMaxRepetition(int maxRepetition) {
        this.maxRepetition = maxRepetition;
    }

    /**
     * Rounds half up to a whole number, so 149.5 gives "150".
     */
    public String getMaximumRewardText() {
        return String.format("%.0f", maximum_reward);
    }

    /**
     * States checked by isInProcessing (waiting), getInCart (active) and isConfirmable (active or
     * cancelled).
     */
    public enum InvolvementState implements Serializable {
        active, waiting, cancelled
    }

    public String getWithCodesDescription(@NotNull final Resources resources) {
        final String mRubSign = resources.getString(R.string.rub_sign);
        return promoRewardText != null ? promoRewardText.replace(" \u0420 ", " " + mRubSign + " ") : "";
    }

    /**
     * Интерес к акции.
     */
    public class Involment implements Serializable {
        /** Id**/
        public int id;

        /** Сумма заработанная пользователем  */
        public double reward;

        /** состояние участвия **/
        public InvolvementState state;
    }

    /**
     * Inside Promotion the name Retailer means this inner class, so retailers holds these objects,
     * not the top-level Retailer model.
     */
    public class Retailer extends BaseIdTitleEntity implements Serializable {
        public String image_url;
    }

    /**
     * Formats expired_at as day.month.year in the device locale after the до label; expired_at
     * must be set.
     */
    public String getExpiredAtText() {
        // TODO: устранить хардкод
        return String.format("до %s", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(expired_at));
    }

    /**
     * Получение текстового представления даты окончания акции.
     *
     * @param resources ресурсы, к которыйм должен относиться запрос.
     * @return готовую строку с датой.
     */
    public String getClosedAtText(@NotNull final Resources resources) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // closed_at takes priority over expired_at. The chosen date, formatted dd.MM.yyyy in the
        // default locale, fills the placeholder of the promotion_date_until string.
        return resources.getString(R.string.promotion_date_until, sdf.format(closed_at != null ? closed_at : expired_at));
    }

    /**
     * Joins titles with ", ", so A and B give "A, B"; a null list gives an empty string. An
     * exception on one element is logged, and the loop moves on to the next.
     */
    public String getRetailersText() {
        StringBuilder sb = new StringBuilder();
        if (retailers != null) {
            for (int i = 0; i < retailers.size(); i++) {
                try {
                    if (i != 0) {
                        sb.append(", ");
                    }

                    sb.append(retailers.get(i).title);
                } catch (Exception e) {
                    Log.e("Promotion", "getRetailersText: " + e.getMessage());
                }
            }
        }

        return sb.toString();
    }

    public boolean getInCart() {
        // True only when involvement exists and its state is active; the null checks keep a
        // missing involvement or state at false.
        return !(involvement == null || involvement.state == null) && involvement.state == InvolvementState.active;
    }

    /**
     * Active or cancelled involvement can be confirmed; waiting, a null state or no involvement
     * cannot.
     */
    public boolean isConfirmable() {
        return involvement != null && (involvement.state == InvolvementState.active
                || involvement.state == InvolvementState.cancelled);
    }

    /**
     * Sums reward over achieved actions only, unboxing each achieved flag. Rewards 50 (achieved),
     * 30 (not) and 20 (achieved) give "70"; no actions gives "0".
     */
    public String getCompletedRewardText() {

        double completedReward = 0;

        if (actions != null) {
            for (Action action : actions) {
                if (action.achieved) {
                    completedReward += action.reward;
                }
            }
        }

        return String.format(Locale.getDefault(), "%.0f", completedReward);
    }

    public class ApiResult {
        public Promotion promotion;
    }

    public class ApiList {
        public List<Promotion> promotions;
    }

    public boolean isWithCodes() {
        return with_codes;
    }

    public void setWithCodes(boolean with_codes) {
        this.with_codes = with_codes;
    }

    /**
     * Whole-number percentage read from percentage_of_price.
     */
    public int getCashBackPercent() {
        return cashBackPercent;
    }

    public void setCashBackPercent(int cashBackPercent) {
        this.cashBackPercent = cashBackPercent;
    }
}
