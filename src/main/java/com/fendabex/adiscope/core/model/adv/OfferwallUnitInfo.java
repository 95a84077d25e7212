/*
 * Serializable settings of one offerwall unit: theme type, CPA and CPE counts, CPE tab name, guid,
 * monetization, activity and family-policy flags, list-top flags, the selected tab, and lists of
 * default configs and BestAdsConfig entries. The class has getters only. The public constants name
 * four tab identifiers.
 */
package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OfferwallUnitInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 3414808269436819791L;

    String apiOfferwallThemeType;
    int cpaCount;
    int cpeCount;
    String cpeTabName;
    String guid;

    boolean monetized;
    boolean unitActive;
    boolean allowedFamilyPolicy;
    boolean offerwallListTop;

    boolean cpaListTop;
    String selectedTab;
    /**
     * Both lists start empty rather than null, and the getters return the live lists.
     */
    List<OfferwallDefaultConfig> offerwallDefaultConfig = new ArrayList<>();
    List<BestAdsConfig> bestAdsConfig = new ArrayList<>();


    /**
     * Named tab identifiers for outside use; this class does not check selectedTab against them.
     */
    public static final String SELECTED_TAB_CPATAB = "CPATab";
    public static final String SELECTED_TAB_CPETAB = "CPETab";
    public static final String SELECTED_TAB_RECOMMENDTAB = "RECOMMENDTab";
    public static final String SELECTED_TAB_CPSTAB = "CPSTab";

    public String getApiOfferwallThemeType() {
        return apiOfferwallThemeType;
    }

    public List<BestAdsConfig> getBestAdsConfig() {
        return bestAdsConfig;
    }

    public int getCpaCount() {
        return cpaCount;
    }

    public int getCpeCount() {
        return cpeCount;
    }

    public String getCpeTabName(){
        return this.cpeTabName;
    }

    public String getGuid() {
        return guid;
    }

    public List<OfferwallDefaultConfig> getOfferwallDefaultConfig() {
        return offerwallDefaultConfig;
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    public boolean isAllowedFamilyPolicy() {
        return allowedFamilyPolicy;
    }

    public boolean isCpaListTop() {
        return cpaListTop;
    }

    public boolean isMonetized() {
        return monetized;
    }

    public boolean isOfferwallListTop() {
        return offerwallListTop;
    }

    public boolean isUnitActive() {
        return unitActive;
    }

    /**
     * The two lists are printed through their own toString, which for BestAdsConfig lists each
     * entry's name, order and exposure count; the quotes around them are only text.
     */
    @Override
    public String toString() {
        return "OfferwallUnitInfo{" +
                "monetized=" + monetized +
                ", unitActive=" + unitActive +
                ", allowedFamilyPolicy=" + allowedFamilyPolicy +
                ", apiOfferwallThemeType='" + apiOfferwallThemeType + '\'' +
                ", cpaCount=" + cpaCount +
                ", cpeCount=" + cpeCount +
                ", offerwallListTop=" + offerwallListTop +
                ", cpaListTop=" + cpaListTop +
                ", selectedTab='" + selectedTab + '\'' +
                ", cpeTabName='"+cpeTabName + '\''+
                ", guid='" + guid + '\'' +
                ", offerwallDefaultConfig='" + offerwallDefaultConfig + '\'' +
                ", bestAdsConfig='" + bestAdsConfig + '\'' +
                '}';
    }

}
